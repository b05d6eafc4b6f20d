/*
 * Runs a JDK HttpServer on a loopback ephemeral port with three fixed responses and calls it
 * through the RestTemplate that RestConfigUtil builds. JSON error bodies produced by
 * RestErrorDataUtil and the configured Jackson mapper come back as RestException types that carry
 * the status, code, message and arguments. A body that is not JSON leaves Spring's own
 * HttpServerErrorException instead. The server is created and started before each test and stopped
 * after it, and url() reads the port it actually bound.
 */
package com.garnorio.core.rest.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.garnorio.core.json.JsonUtil;
import com.garnorio.core.message.MessageDefinition;
import com.garnorio.core.message.MessageValue;
import com.garnorio.core.rest.exception.Rest404Exception;
import com.garnorio.core.rest.exception.RestErrorData;
import com.garnorio.core.rest.exception.RestException;
import com.garnorio.core.rest.server.RestErrorDataUtil;
import com.google.common.collect.ImmutableMap;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.RestTemplate;

/**
 * An error body written the way the server writes it (RestErrorDataUtil, Jackson) comes back to a
 * client template from RestConfigUtil as the matching RestException.
 */
class RestResponseErrorHandlerTest {
    private HttpServer server;

    private RestTemplate template;

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the OS pick a free port, which url() reads back; a backlog of 0 means the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A 404 message with one 'uri' argument; its code, text and argument map are each compared
        // after the round trip.
        MessageValue notFound = new MessageValue(new MessageDefinition("{core.default.404.not_found_with_uri}", "uri"),
                "Not found: /v1/scans/1", ImmutableMap.of("uri", "/v1/scans/1"));
        // Contexts are registered before start(), and each path answers every request with the
        // same status and body.
        respond("/missing", 404, JsonUtil.configuredObjectMapper().writeValueAsString(RestErrorDataUtil.convert(notFound)));
        respond("/conflict", 409, JsonUtil.configuredObjectMapper().writeValueAsString(
                RestErrorDataUtil.convert(MessageValue.valueOf("{core.rest.validation_failed}", "Validation failed"))));
        // This is sent with the same JSON content type as the other paths, so only the body
        // content leads to the fallback.
        respond("/broken", 500, "<html>not json</html>");
        server.start();
        template = RestConfigUtil.restTemplate(new SimpleClientHttpRequestFactory());
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    @Test
    void notFoundBecomesRest404WithTheServersErrorData() {
        // The 404 yields the Rest404Exception subtype, and its message is the server's resolved
        // text rather than the code.
        Rest404Exception e = assertThrows(Rest404Exception.class, () -> template.getForObject(url("/missing"), String.class));
        assertEquals(HttpStatus.NOT_FOUND, e.getHttpStatus());
        RestErrorData data = e.getRestErrorData();
        assertEquals("{core.default.404.not_found_with_uri}", data.getErrorCode());
        assertEquals("Not found: /v1/scans/1", e.getMessage());
        assertEquals(ImmutableMap.of("uri", "/v1/scans/1"), data.getArguments());
        // No per-field errors were sent, so the list stays null rather than empty.
        assertNull(data.getErrors());
    }

    @Test
    void otherStatusKeepsItsStatusAndCode() {
        // The 409 is caught as the base RestException, which still keeps status CONFLICT and the
        // code.
        RestException e = assertThrows(RestException.class, () -> template.getForObject(url("/conflict"), String.class));
        assertEquals(HttpStatus.CONFLICT, e.getHttpStatus());
        assertEquals("{core.rest.validation_failed}", e.getErrorCode());
    }

    @Test
    void unreadableBodyFallsBackToSpringsHandling() {
        // The HTML body cannot be read as RestErrorData, so the 500 comes out as Spring's
        // server-error exception with the raw body intact.
        HttpServerErrorException e = assertThrows(HttpServerErrorException.class, () -> template.getForObject(url("/broken"), String.class));
        assertEquals("<html>not json</html>", e.getResponseBodyAsString());
    }

    private void respond(String path, int status, String body) {
        server.createContext(path, exchange -> {
            // The length sent in the headers is the UTF-8 byte count, not the character count, and
            // matches exactly what is written below.
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            // Closing the body stream completes the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
