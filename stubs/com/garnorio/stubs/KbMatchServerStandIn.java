package com.garnorio.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.garnorio.core.rest.client.authtoken.AuthTokenKey;
import com.garnorio.core.rest.client.authtoken.AuthTokenUtil;
import com.garnorio.core.rest.i18n.CommonRestCodes;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.telnovia.blackduck.common.api.SignatureType;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the KB match server that KbMatchRestClient posts node signatures to. It loads a
 * table of known signatures from a file, one per line: SIGNATURE_TYPE SIGNATURE_VALUE PROJECT
 * VERSION PATH. For each posted node it looks the node's signatures up in the table, highest priority
 * type first, and answers the first type that has rows as that node's MatchHolder (the rows as its
 * best matched nodes). Nodes with no row are left out of the answer. A request without the expected
 * auth token (X-BDS-AuthToken) gets 401 with the error body of a server of this framework.
 * <p>
 * Usage: KbMatchServerStandIn port contextpath tableFile token
 */
public final class KbMatchServerStandIn {

    private final ObjectMapper mapper = new ObjectMapper();

    private final Map<SignatureType, Map<String, List<String[]>>> table = new EnumMap<>(SignatureType.class);

    private final String token;

    private final HttpServer server;

    private KbMatchServerStandIn(int port, String contextPath, Path tableFile, String token) throws IOException {
        this.token = token;
        for (String line : Files.readAllLines(tableFile, StandardCharsets.UTF_8)) {
            String[] row = line.trim().split("\\s+");
            if (row.length == 5 && !row[0].startsWith("#")) {
                table.computeIfAbsent(SignatureType.valueOf(row[0]), t -> new java.util.HashMap<>())
                        .computeIfAbsent(row[1], v -> new ArrayList<>()).add(row);
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(contextPath.startsWith("/") ? contextPath : "/" + contextPath, this::handle);
        server.start();
    }

    public static KbMatchServerStandIn start(int port, String contextPath, Path tableFile, String token)
            throws IOException {
        return new KbMatchServerStandIn(port, contextPath, tableFile, token);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String sentToken = AuthTokenUtil.decode(exchange.getRequestHeaders().getFirst(AuthTokenKey.AUTH_TOKEN_KEY_HTTP_HEADER));
        ObjectNode answer = mapper.createObjectNode();
        int status = 200;
        if (!token.equals(sentToken)) {
            status = 401;
            answer.put("errorCode", CommonRestCodes.SERVICE_UNAUTHENTICATED_CODE).put("errorMessage", "Authentication failed");
        } else {
            for (JsonNode node : mapper.readTree(exchange.getRequestBody()).path("items")) {
                ObjectNode holder = match(node.path("signatures"));
                if (holder != null) {
                    answer.set(node.path("nodeId").asText(), holder);
                }
            }
        }
        byte[] body = mapper.writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private ObjectNode match(JsonNode signatures) {
        SignatureType best = null;
        List<String[]> rows = null;
        for (Iterator<Map.Entry<String, JsonNode>> it = signatures.fields(); it.hasNext();) {
            Map.Entry<String, JsonNode> signature = it.next();
            SignatureType type = SignatureType.valueOf(signature.getKey());
            List<String[]> found = table.getOrDefault(type, Map.of()).get(signature.getValue().asText());
            if (found != null && (best == null || type.comparePriority(best) < 0)) {
                best = type;
                rows = found;
            }
        }
        if (best == null) {
            return null;
        }
        ObjectNode holder = mapper.createObjectNode().put("signatureType", best.name());
        ArrayNode nodes = holder.putArray("bestMatchedNodes");
        for (String[] row : rows) {
            ObjectNode nodeInfo = nodes.addObject().put("projectName", row[2]).put("version", row[3]).put("path", row[4]);
            nodeInfo.putObject("signatures").put(row[0], row[1]);
        }
        return holder;
    }

    public static void main(String[] args) throws IOException {
        KbMatchServerStandIn standIn = start(Integer.parseInt(args[0]), args[1], Paths.get(args[2]), args[3]);
        System.out.println("KB match stand-in on port " + args[0] + ", context path " + args[1] + ", "
                + standIn.table.values().stream().mapToInt(Map::size).sum() + " signatures");
    }
}
