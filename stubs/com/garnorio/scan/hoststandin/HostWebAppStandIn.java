package com.garnorio.scan.hoststandin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.garnorio.common.value.HID;
import com.garnorio.core.json.JsonUtil;
import com.garnorio.core.json.ListHolder;
import com.garnorio.core.page.Page;
import com.garnorio.scan.api.GlobalSettingV1View;
import com.garnorio.scan.api.ScanCandidateView;
import com.garnorio.scan.api.ScanStatus;
import com.garnorio.scan.api.ScanSummaryView;
import com.garnorio.scan.api.ScanType;
import com.garnorio.scan.api.Status;
import com.garnorio.scan.api.UploadResultContainerView;
import com.garnorio.scan.api.UploadResultView;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import org.joda.time.DateTime;

/**
 * Stands in for the web application that hosts the scan server (ScannerRestServer) for the scan client.
 * It signs users in (form login at /j_spring_security_check with a session cookie and a CSRF token, or an
 * API token at /api/tokens/authenticate giving a bearer token) against the sign-in stand-in's user table
 * (-Dsignin.table, else stubs/signin-table.properties) and the API tokens of stubs/host-standin.properties,
 * and passes /api/v1/scans* and /api/v1/scanstatus* on to the scan server, signed in there with HTTP Basic
 * as the same user. On the way it keeps each scan's files from the nodes it passes on, and serves from them
 * the scan summaries, the scan candidates, the fingerprint and string search imports and the source uploads
 * (kept in memory, SHA-1 checked), and the project lookups and version clones (--cloneFrom) of the projects the
 * scans were mapped to. The host's jobs that follow the last upload of a scan (matching, BOM)
 * find no matches here, having no knowledge base, and set the scan COMPLETE on the server. /clientimpl/
 * serves the scan client jar the build made, with its MD5.
 * <p>
 * Usage: HostWebAppStandIn port scanServerUrl clientImplJar
 */
public final class HostWebAppStandIn {

    static final String CLIENT_IMPL = "scan.cli.impl-standalone.jar";

    private static final ObjectMapper MAPPER = JsonUtil.configuredObjectMapper();

    private static final Pattern VERSIONS = Pattern.compile("/api/projects/([^/]+)/versions");

    private static final Pattern INTERNAL = Pattern.compile("/api/internal/scans/([^/]+)/(scan-candidates|uploaded-file-data|string-search-matches|string-search)");

    private final Properties users = table(System.getProperty("signin.table"), "/stubs/signin-table.properties");

    private final Properties settings = table(null, "/stubs/host-standin.properties");

    private final String serverUrl;

    private final Path clientImplJar;

    private final HttpServer server;

    private final Map<String, Session> sessions = new ConcurrentHashMap<>();

    private final Map<String, Session> bearers = new ConcurrentHashMap<>();

    private final Map<UUID, ScanRecord> scans = new ConcurrentHashMap<>();

    /** The latest scan given its nodes, by owner token (SN#name for a signature scan). */
    private final Map<String, UUID> latestByToken = new ConcurrentHashMap<>();

    private final Map<String, byte[]> sources = new ConcurrentHashMap<>();

    /** Projects and their versions: those the scans were mapped to (--project, --release) and the versions made by cloning. */
    private final Map<String, Set<String>> projects = new ConcurrentHashMap<>();

    private static final class Session {
        final String user;
        final String password;
        final String csrf;

        Session(String user, String password, String csrf) {
            this.user = user;
            this.password = password;
            this.csrf = csrf;
        }
    }

    /** What the host keeps of a scan: its owner token, files (uri to size), folders, and what was imported. */
    private static final class ScanRecord {
        String token;
        final Map<String, Long> files = new LinkedHashMap<>();
        final Set<String> dirs = new HashSet<>();
        final Map<String, String> uploadedFiles = new HashMap<>();
        final List<JsonNode> pending = new ArrayList<>();
        int fingerprints;
        int stringSearchMatches;
    }

    public HostWebAppStandIn(int port, String serverUrl, Path clientImplJar) throws IOException {
        this.serverUrl = serverUrl.replaceAll("/+$", "");
        this.clientImplJar = clientImplJar;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new HostWebAppStandIn(Integer.parseInt(args[0]), args[1], Paths.get(args[2]));
        System.out.println("Host stand-in on 127.0.0.1:" + args[0] + ", scan server " + args[1]);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static Properties table(String file, String resource) {
        Properties table = new Properties();
        try (InputStream in = file != null ? new FileInputStream(file) : HostWebAppStandIn.class.getResourceAsStream(resource)) {
            table.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + (file != null ? file : resource), e);
        }
        return table;
    }

    private Session signIn(String user, String password) {
        String entry = user == null ? null : users.getProperty("user." + user);
        return entry != null && entry.trim().split("\\s+")[0].equals(password) ? new Session(user, password, UUID.randomUUID().toString()) : null;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.equals("/j_spring_security_check") && method.equals("POST")) {
                Map<String, String> form = query(new String(body, StandardCharsets.UTF_8));
                Session session = signIn(form.get("j_username"), form.get("j_password"));
                if (session == null) {
                    send(ex, 401, null);
                    return;
                }
                String id = UUID.randomUUID().toString();
                // As a servlet container does on sign-in, the session gets a new id; the old one ends.
                sessions.remove(String.valueOf(sessionId(ex)));
                sessions.put(id, session);
                ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + id + "; Path=/; HttpOnly");
                ex.getResponseHeaders().add("x-csrf-header", "X-CSRF-TOKEN");
                ex.getResponseHeaders().add("x-csrf-token", session.csrf);
                send(ex, 204, null);
            } else if (path.equals("/api/tokens/authenticate") && method.equals("POST")) {
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                String user = auth != null && auth.startsWith("token ") ? settings.getProperty("apitoken." + auth.substring(6)) : null;
                String entry = user == null ? null : users.getProperty("user." + user);
                if (entry == null) {
                    send(ex, 401, null);
                    return;
                }
                String bearer = UUID.randomUUID().toString();
                bearers.put(bearer, new Session(user, entry.trim().split("\\s+")[0], null));
                sendJson(ex, 200, MAPPER.createObjectNode().put("bearerToken", bearer));
            } else if (path.startsWith("/clientimpl/") && method.equals("GET")) {
                String name = path.substring("/clientimpl/".length());
                if (name.equals(CLIENT_IMPL) || name.equals(CLIENT_IMPL + "_md5")) {
                    byte[] jar = Files.readAllBytes(clientImplJar);
                    send(ex, 200, name.endsWith("_md5") ? (hex("MD5", jar) + "\n").getBytes(StandardCharsets.US_ASCII) : jar);
                } else {
                    send(ex, 404, null);
                }
            } else {
                Session session = session(ex);
                if (session == null) {
                    send(ex, 401, null);
                } else if (session.csrf != null && !method.equals("GET") && !session.csrf.equals(ex.getRequestHeaders().getFirst("X-CSRF-TOKEN"))) {
                    send(ex, 403, null);
                } else if (path.startsWith("/api/v1/scans") || path.startsWith("/api/v1/scanstatus")) {
                    proxy(ex, session, body);
                } else {
                    serve(ex, session, path, method, gunzip(ex, body));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** The session of the request's cookie (a form login, checked for CSRF), or of its bearer token (no CSRF). */
    private Session session(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.startsWith("Bearer ")) {
            return bearers.get(auth.substring(7));
        }
        String id = sessionId(ex);
        return id == null ? null : sessions.get(id);
    }

    private static String sessionId(HttpExchange ex) {
        for (String cookies : ex.getRequestHeaders().getOrDefault("Cookie", new ArrayList<>())) {
            for (String cookie : cookies.split(";\\s*")) {
                if (cookie.startsWith("JSESSIONID=")) {
                    return cookie.substring("JSESSIONID=".length());
                }
            }
        }
        return null;
    }

    private void serve(HttpExchange ex, Session session, String path, String method, byte[] body) throws IOException {
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        Matcher internal = INTERNAL.matcher(path);
        if (path.startsWith("/api/scan-summaries/") && method.equals("GET")) {
            UUID id = UUID.fromString(path.substring("/api/scan-summaries/".length()));
            HttpURLConnection c = call(session, "GET", "/api/v1/scans/" + id, null, null);
            if (c.getResponseCode() != 200) {
                send(ex, c.getResponseCode(), null);
                return;
            }
            JsonNode scan = MAPPER.readTree(c.getInputStream());
            sendJson(ex, 200, summary(id, scan));
        } else if (path.startsWith("/api/fp-import/scans/") && !method.equals("GET")) {
            UUID id = UUID.fromString(path.substring("/api/fp-import/scans/".length()));
            record(id).fingerprints += MAPPER.readTree(body).path("fingerprintScanNodeList").size();
            if (method.equals("PUT")) {
                finishJobs(session, id);
            }
            send(ex, 204, null);
        } else if (path.equals("/api/bulk-sources") && method.equals("PUT")) {
            Set<UploadResultView> results = new HashSet<>();
            for (JsonNode node : MAPPER.readTree(body).path("nodes")) {
                byte[] content = Base64.getDecoder().decode(node.path("content").asText());
                String sha1 = node.path("sha1").asText();
                boolean ok = hex("SHA-1", content).equals(sha1);
                if (ok) {
                    sources.put(sha1, content);
                }
                results.add(new UploadResultView(sha1, ok, ok ? null : "SHA-1 of the content is not " + sha1));
            }
            sendJson(ex, 200, new UploadResultContainerView(results));
        } else if (path.startsWith("/api/v1/global-settings/") && method.equals("GET")) {
            String name = path.substring("/api/v1/global-settings/".length());
            String value = settings.getProperty("setting." + name);
            if (value == null) {
                send(ex, 404, null);
            } else {
                sendJson(ex, 200, new GlobalSettingV1View(null, name, value));
            }
        } else if (internal.matches()) {
            UUID id = UUID.fromString(internal.group(1));
            switch (method + " " + internal.group(2)) {
                case "GET scan-candidates":
                    List<ScanCandidateView> candidates = candidates(id);
                    int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
                    int limit = Integer.parseInt(query.getOrDefault("limit", "100"));
                    sendJson(ex, 200, new Page<>(candidates.size(), candidates.stream().skip(offset).limit(limit).collect(Collectors.toList())));
                    return;
                case "PUT uploaded-file-data":
                    for (JsonNode node : MAPPER.readTree(body).path("uploadedFileDatas")) {
                        if (sources.containsKey(node.path("sha1").asText())) {
                            record(id).uploadedFiles.put(node.path("uri").asText(), node.path("sha1").asText());
                        }
                    }
                    break;
                case "POST string-search-matches":
                    record(id).stringSearchMatches += MAPPER.readTree(body).path("nodes").size();
                    break;
                case "PUT string-search":
                    finishJobs(session, id);
                    break;
                default:
                    send(ex, 405, null);
                    return;
            }
            send(ex, 204, null);
        } else if (path.equals("/api/projects") && method.equals("GET")) {
            String name = query.getOrDefault("q", "").replaceFirst("^name:", "").toLowerCase();
            String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/api/projects/";
            sendJson(ex, 200, page(projects.keySet().stream().filter(p -> p.toLowerCase().contains(name)).map(p -> {
                ObjectNode project = MAPPER.createObjectNode().put("name", p);
                project.putObject("_meta").put("href", base + encode(p)).putArray("links").addObject().put("rel", "versions")
                        .put("href", base + encode(p) + "/versions");
                return project;
            }).collect(Collectors.toList())));
        } else if (VERSIONS.matcher(path).matches()) {
            String project = URLDecoder.decode(path.split("/")[3], StandardCharsets.UTF_8);
            Set<String> versions = projects.get(project);
            if (versions == null) {
                send(ex, 404, null);
            } else if (method.equals("POST")) {
                versions.add(MAPPER.readTree(body).path("versionName").asText());
                send(ex, 201, null);
            } else {
                String name = query.getOrDefault("q", "").replaceFirst("^versionName:", "").toLowerCase();
                String href = "http://" + ex.getRequestHeaders().getFirst("Host") + path + "/";
                sendJson(ex, 200, page(versions.stream().filter(v -> v.toLowerCase().contains(name)).map(v -> {
                    ObjectNode version = MAPPER.createObjectNode().put("versionName", v);
                    version.putObject("_meta").put("href", href + encode(v));
                    return version;
                }).collect(Collectors.toList())));
            }
        } else if (path.startsWith("/api/internal/license-") && method.equals("GET")) {
            String file = settings.getProperty(path.substring("/api/internal/".length()));
            ListHolder<JsonNode> list = new ListHolder<>(new ArrayList<>());
            if (file != null) {
                MAPPER.readTree(HostWebAppStandIn.class.getResourceAsStream(file)).forEach(list.getItems()::add);
            }
            sendJson(ex, 200, list);
        } else {
            send(ex, 404, null);
        }
    }

    /** The files of the signature scan (SN) of the same name as the scan asked about (SP or SG); all unmatched here. */
    private List<ScanCandidateView> candidates(UUID id) {
        ScanRecord asked = record(id);
        UUID signatureScan = asked.token == null ? null : latestByToken.get("SN" + asked.token.substring(asked.token.indexOf('#')));
        List<ScanCandidateView> result = new ArrayList<>();
        if (signatureScan != null) {
            record(signatureScan).files.keySet().forEach(uri -> result.add(new ScanCandidateView(uri)));
        }
        return result;
    }

    private ScanSummaryView summary(UUID id, JsonNode scan) {
        ScanRecord r = record(id);
        String token = scan.path("ownerEntityKeyToken").asText("");
        ScanType type = token.startsWith("SP#") ? ScanType.SNIPPET : token.startsWith("SG#") ? ScanType.STRING_SEARCH : ScanType.FS;
        String userId = scan.path("createdByUserId").asText(null);
        String userName = users.stringPropertyNames().stream().filter(k -> k.startsWith("user.") && userId != null
                && users.getProperty(k).trim().split("\\s+")[1].equals(userId)).map(k -> k.substring(5)).findFirst().orElse(null);
        long size = r.files.values().stream().mapToLong(Long::longValue).sum();
        return new ScanSummaryView(null, status(scan.path("status").asText()), scan.path("statusMessage").asText(null),
                date(scan.path("createdOn")), date(scan.path("lastModifiedOn")), userName, size, 0L,
                (long) r.dirs.size(), (long) r.files.size(), scan.path("baseDir").asText(null), scan.path("hostName").asText(null), type, null);
    }

    /** The server's status in the client's terms (the server says PERSISTING where the client says SAVING_SCAN_DATA). */
    private static Status status(String serverStatus) {
        switch (serverStatus) {
            case "RUNNING":
                return Status.SCANNING;
            case "PERSISTING":
                return Status.SAVING_SCAN_DATA;
            case "ERROR_PERSISTING":
                return Status.ERROR_SAVING_SCAN_DATA;
            default:
                return Status.valueOf(serverStatus);
        }
    }

    private static DateTime date(JsonNode node) {
        return node.isMissingNode() || node.isNull() ? null : node.isNumber() ? new DateTime(node.asLong()) : DateTime.parse(node.asText());
    }

    private ScanRecord record(UUID id) {
        return scans.computeIfAbsent(id, k -> new ScanRecord());
    }

    /** The host's matching and BOM jobs after a scan's last upload: no knowledge base here, so no matches; the scan is done. */
    private void finishJobs(Session session, UUID id) throws IOException {
        HttpURLConnection c = call(session, "PUT", "/api/v1/scanstatus/" + id, "application/json",
                MAPPER.writeValueAsBytes(new ScanStatus(id, Status.COMPLETE)));
        if (c.getResponseCode() >= 300) {
            throw new IOException("Scan server answered " + c.getResponseCode() + " to the status of scan " + id);
        }
    }

    /**
     * Passes the request on to the scan server as the signed-in user and keeps what the host needs of the scans. The
     * client's scan graph (its default: nodes without parent ids, more than --max-update-size of them posted in chunks
     * under the scan's id before its update) is put together here: the chunks are kept, and the update goes on with
     * all nodes, each given its parent from its URI, parents first.
     */
    private void proxy(HttpExchange ex, Session session, byte[] body) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        String pathAndQuery = ex.getRequestURI().getRawPath() + (ex.getRequestURI().getRawQuery() == null ? "" : "?" + ex.getRequestURI().getRawQuery());
        ObjectNode container = method.matches("POST|PUT") && !path.startsWith("/api/v1/scanstatus")
                ? (ObjectNode) MAPPER.readTree(gunzip(ex, body)) : null;
        String scanId = container == null ? null : container.path("scanId").asText(null);
        if (scanId != null) {
            ScanRecord r = record(UUID.fromString(scanId));
            container.path("scanNodeList").forEach(r.pending::add);
            if (method.equals("POST")) {
                path = "/api/v1/scans/" + scanId;
                pathAndQuery = path;
                method = "GET";
            } else {
                container.set("scanNodeList", link(r.pending));
                r.pending.clear();
            }
            body = MAPPER.writeValueAsBytes(container);
        }
        HttpURLConnection c = call(session, method, pathAndQuery, ex.getRequestHeaders().getFirst("Content-Type"), method.equals("GET") ? null : body);
        int code = c.getResponseCode();
        InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
        byte[] answer = in == null ? new byte[0] : in.readAllBytes();
        if (code < 300 && container != null) {
            JsonNode scan = answer.length > 0 ? MAPPER.readTree(answer) : MAPPER.createObjectNode();
            String id = scanId != null ? scanId : scan.path("id").asText(null);
            if (id != null) {
                ScanRecord r = record(UUID.fromString(id));
                r.token = container.path("ownerEntityKeyToken").asText(r.token);
                if (container.path("project").isTextual() && container.path("release").isTextual()) {
                    projects.computeIfAbsent(container.path("project").asText(), k -> ConcurrentHashMap.newKeySet())
                            .add(container.path("release").asText());
                }
                for (JsonNode node : container.path("scanNodeList")) {
                    if (node.path("type").asText().equals("FILE")) {
                        r.files.put(node.path("uri").asText(), node.path("size").asLong());
                    } else if (node.path("type").asText().equals("DIRECTORY")) {
                        r.dirs.add(node.path("uri").asText());
                    }
                }
                if (method.equals("PUT") && scan.path("status").asText().equals("REQUESTED_MATCH_JOB")) {
                    latestByToken.put(r.token, UUID.fromString(id));
                    finishJobs(session, UUID.fromString(id));
                }
            }
        }
        if (c.getContentType() != null) {
            ex.getResponseHeaders().add("Content-Type", c.getContentType());
        }
        send(ex, method.equals("GET") && ex.getRequestMethod().equals("POST") && code == 200 ? 201 : code, answer);
    }

    /**
     * The nodes as one tree for the server: unchanged when they carry parent ids (all but the root); otherwise each
     * gets as parent the nearest node up its URI (a file's folder, an archive entry's folder or the archive), and the
     * nodes are numbered anew, parents before children.
     */
    private static ArrayNode link(List<JsonNode> nodes) {
        ArrayNode result = MAPPER.createArrayNode();
        if (nodes.stream().filter(n -> n.path("parentId").isNull() || n.path("parentId").isMissingNode()).count() <= 1) {
            return result.addAll(nodes);
        }
        Map<HID, JsonNode> byUri = new HashMap<>();
        nodes.forEach(n -> byUri.put(HID.from(n.path("uri").asText()), n));
        Map<JsonNode, List<JsonNode>> children = new IdentityHashMap<>();
        List<JsonNode> level = new ArrayList<>();
        for (JsonNode node : nodes) {
            HID parent = HID.from(node.path("uri").asText()).getParent();
            while (parent != null && !byUri.containsKey(parent)) {
                parent = parent.getParent();
            }
            if (parent == null) {
                level.add(node);
            } else {
                children.computeIfAbsent(byUri.get(parent), k -> new ArrayList<>()).add(node);
            }
        }
        Map<JsonNode, Long> ids = new IdentityHashMap<>();
        for (int i = 0; i < level.size(); i++) {
            JsonNode node = level.get(i);
            ids.put(node, (long) ids.size());
            ObjectNode linked = ((ObjectNode) node.deepCopy()).put("id", ids.get(node));
            result.add(linked);
            for (JsonNode child : children.getOrDefault(node, new ArrayList<>())) {
                level.add(((ObjectNode) child).put("parentId", ids.get(node)));
            }
        }
        return result;
    }

    private HttpURLConnection call(Session session, String method, String pathAndQuery, String contentType, byte[] body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(serverUrl + pathAndQuery).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder()
                .encodeToString((session.user + ":" + session.password).getBytes(StandardCharsets.UTF_8)));
        c.setRequestProperty("Accept", "application/json");
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", contentType);
            if (body.length > 1 && (body[0] & 0xff) == 0x1f && (body[1] & 0xff) == 0x8b) {
                c.setRequestProperty("Content-Encoding", "gzip");
            }
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
        }
        return c;
    }

    private static byte[] gunzip(HttpExchange ex, byte[] body) throws IOException {
        return gunzip(ex.getRequestHeaders().getFirst("Content-Encoding"), body);
    }

    private static byte[] gunzip(String encoding, byte[] body) throws IOException {
        if (!"gzip".equalsIgnoreCase(encoding)) {
            return body;
        }
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) {
            return in.readAllBytes();
        }
    }

    private static Map<String, String> query(String text) {
        Map<String, String> result = new HashMap<>();
        for (String pair : text == null ? new String[0] : text.split("&")) {
            String[] kv = pair.split("=", 2);
            result.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return result;
    }

    private static ObjectNode page(List<ObjectNode> items) {
        ObjectNode page = MAPPER.createObjectNode().put("totalCount", items.size());
        page.putArray("items").addAll(items);
        return page;
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static String hex(String algorithm, byte[] bytes) {
        try {
            StringBuilder result = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(bytes)) {
                result.append(String.format("%02x", b));
            }
            return result.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sendJson(HttpExchange ex, int code, Object value) throws IOException {
        ex.getResponseHeaders().add("Content-Type", "application/json");
        send(ex, code, MAPPER.writeValueAsBytes(value));
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        boolean empty = body == null || body.length == 0 || code == 204;
        ex.sendResponseHeaders(code, empty ? -1 : body.length);
        if (!empty) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
