package com.garnorio.scan.cli.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garnorio.scan.cli.wrapper.ScanCliWrapperTest;
import com.garnorio.scan.hoststandin.HostWebAppStandIn;
import com.garnorio.scan.siggen.server.ScanServer;
import com.garnorio.stubs.SignInServiceStandIn;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ScanClient (the jar the build made) scans a folder through the host stand-in into the started scan server, on a
 * database of its own; a wrong password ends with the client's login message.
 */
class ScanClientOnlineTest {

    /**
     * The database name is appended to this base URL, and every connection in this test signs in
     * as postgres/postgres on the local default port.
     */
    private static final String PG = "jdbc:postgresql://127.0.0.1:5432/";

    /**
     * Reads the whole file as UTF-8; used both for the schema script and for the client logs that
     * serve as assertion messages.
     */
    private static String text(Path file) throws Exception {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    @Test
    void scansAFolderThroughTheHostIntoTheServer(@TempDir Path dir) throws Exception {
        // The pid suffix keeps concurrent test JVMs on separate databases, and the DROP first
        // clears a database left by an earlier run that never reached its cleanup.
        String db = "scan_client_online_test_" + ProcessHandle.current().pid();
        try (Connection c = DriverManager.getConnection(PG + "postgres", "postgres", "postgres"); Statement s = c.createStatement()) {
            s.execute("DROP DATABASE IF EXISTS " + db);
            s.execute("CREATE DATABASE " + db);
        }
        // createDirectories returns project/sub, so getParent gives the project folder, and both
        // folders now exist.
        Path project = Files.createDirectories(dir.resolve("project/sub")).getParent();
        Files.write(project.resolve("a.txt"), "hello\n".getBytes(StandardCharsets.UTF_8));
        Files.write(project.resolve("sub/b.txt"), "world\n".getBytes(StandardCharsets.UTF_8));
        // The archive holds one entry, so the scan should see three files: a.txt, sub/b.txt and
        // d/c.txt inside lib.zip, which is the count the leaf and summary assertions expect.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(project.resolve("lib.zip")))) {
            zip.putNextEntry(new ZipEntry("d/c.txt"));
            zip.write("inside\n".getBytes(StandardCharsets.UTF_8));
        }
        // These stay null until started, so the finally block stops only what was actually
        // started.
        Server server = null;
        HostWebAppStandIn host = null;
        try (Connection c = DriverManager.getConnection(PG + db, "postgres", "postgres")) {
            try (Statement s = c.createStatement()) {
                s.execute(text(Paths.get(getClass().getResource("/META-INF/sql/scan-schema.sql").toURI())));
            }
            // Set before ScanServer.start and cleared in finally, this property names the per-test
            // database.
            System.setProperty("blackduck.hub.db.url", PG + db);
            server = ScanServer.start(0, SignInServiceStandIn.class);
            // Port 0 lets the OS pick a free port; the real port is read back from the first
            // connector.
            String serverUrl = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
            host = new HostWebAppStandIn(0, serverUrl, ScanCliWrapperTest.clientImplJar());
            String[] scan = { "-jar", ScanCliWrapperTest.clientImplJar().toString(), "--scheme", "http", "--host", "127.0.0.1",
                    "--port", String.valueOf(host.port()), "--username", "scanner", "--statusWriteDir", dir.resolve("status").toString(),
                    project.toString() };

            // The env list holds name/value pairs; the log text is the failure message, so a
            // non-zero exit shows the client's output.
            assertEquals(0, ScanCliWrapperTest.run(dir.resolve("1.log"), List.of("BD_HUB_PASSWORD", "scanner"), scan), text(dir.resolve("1.log")));
            // The scan is looked up by the owner token "SN#" plus the generated scan name,
            // URL-encoded so that '#' becomes %23 instead of starting a URL fragment.
            String token = URLEncoder.encode("SN#" + ScanUtil.generatedScanName(project.toString()), "UTF-8");
            HttpURLConnection get = (HttpURLConnection) new URL(serverUrl + "/api/v1/scans/ownerEntityKeyToken/" + token + "?offset=0&limit=10")
                    .openConnection();
            get.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("scanner:scanner".getBytes()));
            JsonNode scans = new ObjectMapper().readTree(get.getInputStream());
            // Exactly one scan exists for this folder, and the run finished it.
            assertEquals(1, scans.get("totalCount").asInt());
            assertEquals("COMPLETE", scans.get("items").get(0).get("status").asText());
            try (PreparedStatement leaves = c.prepareStatement("SELECT count(*) FROM scan_composite_leaf WHERE scan_id = ?")) {
                leaves.setObject(1, UUID.fromString(scans.get("items").get(0).get("id").asText()));
                try (ResultSet r = leaves.executeQuery()) {
                    assertTrue(r.next());
                    assertEquals(3, r.getInt(1), "the three files, one in the zip, are the scan's leaves");
                }
            }
            // The summary the host made of the scan, as the client wrote it.
            JsonNode summary = new ObjectMapper().readTree(Files.list(dir.resolve("status/status")).findFirst().get().toFile());
            // The summary's file count matches the three leaves stored by the server.
            assertEquals(3, summary.get("fileCount").asInt());

            // The same arguments are reused with only the password changed, so exit code 77 and
            // the message come from the login being refused.
            assertEquals(77, ScanCliWrapperTest.run(dir.resolve("2.log"), List.of("BD_HUB_PASSWORD", "wrong"), scan));
            assertTrue(text(dir.resolve("2.log")).contains("The server refused the user scanner"), text(dir.resolve("2.log")));
        } finally {
            // Shutdown runs in reverse order of startup: the host, which forwards to the server,
            // goes first.
            if (host != null) {
                host.stop();
            }
            if (server != null) {
                server.stop();
            }
            System.clearProperty("blackduck.hub.db.url");
            try (Connection c = DriverManager.getConnection(PG + "postgres", "postgres", "postgres"); Statement s = c.createStatement()) {
                // WITH (FORCE) ends any session still connected to the database, which a plain
                // DROP DATABASE would refuse to drop.
                s.execute("DROP DATABASE IF EXISTS " + db + " WITH (FORCE)");
            }
        }
    }
}
