/*
 * Tests the scan REST endpoints of a running ScanServer. One database per test class is created
 * from scan-schema.sql in start, shared by every test and dropped in stop. Each test that needs a
 * scan creates its own through create, always with the same owner token, PR# plus the database
 * name. send signs every request in as scanner:scanner and gzips any JSON body. container builds
 * the scan container JSON that both POST and PUT send.
 */
package com.garnorio.scan.siggen.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garnorio.stubs.SignInServiceStandIn;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Base64;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The scan endpoints through the started server, on a database of its own made from scan-schema.sql.
 */
class ScanServerTest {

    private static final String PG = "jdbc:postgresql://127.0.0.1:5432/";
    /**
     * The pid suffix keeps parallel test JVMs on separate databases.
     */
    private static final String DB = "scan_server_test_" + ProcessHandle.current().pid();
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    /**
     * Both are set once in start and read by every test; base ends in /api/v1/, so tests pass
     * paths relative to it.
     */
    private static Server server;
    private static String base;

    @BeforeAll
    static void start() throws Exception {
        try (Connection c = DriverManager.getConnection(PG + "postgres", "postgres", "postgres");
                Statement s = c.createStatement()) {
            // Removes a database left by a run that never reached stop, so CREATE DATABASE does
            // not fail.
            s.execute("DROP DATABASE IF EXISTS " + DB);
            s.execute("CREATE DATABASE " + DB);
        }
        try (Connection c = DriverManager.getConnection(PG + DB, "postgres", "postgres");
                Statement s = c.createStatement()) {
            // The whole schema script runs as a single statement string.
            s.execute(new String(Files.readAllBytes(Paths.get(ScanServerTest.class
                    .getResource("/META-INF/sql/scan-schema.sql").toURI())), StandardCharsets.UTF_8));
        }
        // Must be in place before ScanServer.start; stop clears it again.
        System.setProperty("blackduck.hub.db.url", PG + DB);
        server = ScanServer.start(0, SignInServiceStandIn.class);
        // Port 0 lets the OS pick a free port; the real port is read back from the first
        // connector.
        base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/api/v1/";
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
        System.clearProperty("blackduck.hub.db.url");
        try (Connection c = DriverManager.getConnection(PG + "postgres", "postgres", "postgres");
                Statement s = c.createStatement()) {
            // Unlike start, there is no IF EXISTS here; FORCE ends sessions still connected to the
            // database so the drop can proceed.
            s.execute("DROP DATABASE " + DB + " WITH (FORCE)");
        }
    }

    /**
     * A null json always gives a GET, whatever method is passed. Otherwise the body is gzipped and
     * sent with the given method, with Content-Encoding gzip announcing the compression.
     */
    private static HttpResponse<String> send(String method, String path, String json) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("scanner:scanner".getBytes()));
        if (json == null) {
            request.GET();
        } else {
            ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
            // Closing the GZIPOutputStream writes the gzip trailer, so toByteArray must only be
            // read after this block.
            try (GZIPOutputStream out = new GZIPOutputStream(gzipped)) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            request.header("Content-Type", "application/json").header("Content-Encoding", "gzip")
                    .method(method, HttpRequest.BodyPublishers.ofByteArray(gzipped.toByteArray()));
        }
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Throws if the response body is not JSON.
     */
    private static JsonNode body(HttpResponse<String> response) throws Exception {
        return JSON.readTree(response.body());
    }

    /**
     * extra is spliced in just before the closing brace, so it must begin with a comma or be
     * empty; for example, container("", "7.0.0") ends with "baseDir":"/src/demo"}.
     */
    private static String container(String extra, String signatureVersion) {
        return "{\"scannerVersion\":\"2.0.0\",\"signatureVersion\":\"" + signatureVersion + "\",\"hostName\":\"host1\","
                + "\"ownerEntityKeyToken\":\"PR#" + DB + "\",\"baseDir\":\"/src/demo\"" + extra + "}";
    }

    /**
     * Fails the test unless the POST returns 201; returns the new scan's id.
     */
    private static String create() throws Exception {
        HttpResponse<String> created = send("POST", "scans", container("", "7.0.0"));
        assertEquals(201, created.statusCode(), created.body());
        return body(created).get("id").asText();
    }

    @Test
    void createsUpdatesAndFindsAScan() throws Exception {
        // The body is a JSON string including its quotes; create sends the same 7.0.0.
        assertEquals("\"7.0.0\"", send("GET", "scans/signatureVersion", null).body());
        String id = create();
        assertEquals("SCANNING", body(send("GET", "scans/" + id, null)).get("status").asText());
        // %23 is the encoded '#' of the owner token.
        JsonNode page = body(send("GET", "scans/ownerEntityKeyToken/PR%23" + DB + "?offset=0&limit=10", null));
        assertEquals(id, page.get("items").get(0).get("id").asText());

        // Root directory node 0 and file node 1, whose parentId 0 links it to the root; the file
        // carries a FILE_SHA1 signature.
        String nodes = ",\"scanId\":\"" + id + "\",\"scanNodeList\":["
                + "{\"id\":0,\"type\":\"DIRECTORY\",\"name\":\"demo\",\"path\":\"/\",\"size\":0,\"signatures\":{}},"
                + "{\"id\":1,\"parentId\":0,\"type\":\"FILE\",\"name\":\"a.txt\",\"path\":\"/a.txt\",\"size\":6,"
                + "\"signatures\":{\"FILE_SHA1\":\"f572d396fae9206628714fb2ce00f72e94f2258f\"}}]";
        // Sending the container with its node list moves the scan from SCANNING to
        // REQUESTED_MATCH_JOB.
        assertEquals(201, send("PUT", "scans/" + id, container(nodes, "7.0.0")).statusCode());
        assertEquals("REQUESTED_MATCH_JOB", body(send("GET", "scans/" + id, null)).get("status").asText());

        // The response is not checked here; the following GET confirms that both status and
        // statusMessage were stored.
        send("PUT", "scanstatus/" + id, "{\"id\":\"" + id + "\",\"status\":\"MATCHING\",\"statusMessage\":\"started\"}");
        JsonNode scan = body(send("GET", "scans/" + id, null));
        assertEquals("MATCHING", scan.get("status").asText());
        assertEquals("started", scan.get("statusMessage").asText());
    }

    @Test
    void aFileDirectlyInAnArchiveTakesTheArchivesUriAsItsContext() throws Exception {
        String id = create();
        // The archive URI, with its percent-encoded path and trailing '#', is expected back
        // unchanged as the leaf's archive_context.
        String zip = "zip:file:%2Fsrc%2Fdemo%2Fa.zip#";
        // x.txt (node 2) has the ARCHIVE node 1 as its direct parent, so it sits directly inside
        // a.zip.
        String nodes = ",\"scanId\":\"" + id + "\",\"scanNodeList\":["
                + "{\"id\":0,\"type\":\"DIRECTORY\",\"name\":\"demo\",\"path\":\"/\",\"size\":0,\"signatures\":{}},"
                + "{\"id\":1,\"parentId\":0,\"type\":\"ARCHIVE\",\"name\":\"a.zip\",\"path\":\"/a.zip\",\"size\":9,"
                + "\"archiveUri\":\"" + zip + "\",\"signatures\":{}},"
                + "{\"id\":2,\"parentId\":1,\"type\":\"FILE\",\"name\":\"x.txt\",\"path\":\"/a.zip/x.txt\",\"size\":3,"
                + "\"signatures\":{\"FILE_SHA1\":\"e242ed3bffccdf271b7fbaf34ed72d089537b42f\"}}]";
        assertEquals(201, send("PUT", "scans/" + id, container(nodes, "7.0.0")).statusCode());
        try (Connection c = DriverManager.getConnection(PG + DB, "postgres", "postgres");
                PreparedStatement leaf = c.prepareStatement("SELECT archive_context FROM scan_composite_leaf WHERE id = 2 AND scan_id = ?")) {
            leaf.setObject(1, UUID.fromString(id));
            ResultSet context = leaf.executeQuery();
            context.next();
            assertEquals(zip, context.getString(1));
        }
    }

    @Test
    void anErrorIsNarrowedToTheStepTheScanWasIn() throws Exception {
        String id = create();
        // The response to the status PUT is the updated scan: a plain ERROR sent while the scan is
        // SCANNING comes back as ERROR_SCANNING.
        JsonNode scan = body(send("PUT", "scanstatus/" + id, "{\"id\":\"" + id + "\",\"status\":\"ERROR\"}"));
        assertEquals("ERROR_SCANNING", scan.get("status").asText());
    }

    @Test
    void aScanWithoutHostNameIsRefused() throws Exception {
        // This body has no hostName, and so no owner token or base dir either.
        HttpResponse<String> response = send("POST", "scans", "{\"scannerVersion\":\"2.0.0\",\"signatureVersion\":\"7.0.0\"}");
        assertEquals(412, response.statusCode());
        assertEquals("HostName is required", body(response).get("errorMessage").asText());
    }

    @Test
    void aScanOfAnotherSignatureVersionIsRefused() throws Exception {
        // 5.0.0 differs from the 7.0.0 that signatureVersion reports; the error code string is
        // compared exactly as the server returns it.
        HttpResponse<String> response = send("POST", "scans", container("", "5.0.0"));
        assertEquals(412, response.statusCode());
        assertEquals("{scan_container_incompatible_signture_version}", body(response).get("errorCode").asText());
    }
}
