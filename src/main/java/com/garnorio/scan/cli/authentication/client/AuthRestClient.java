/*
 * Authenticates against a server over HTTP through a RestOperations built from the scheme, host,
 * port and fixed-up context path. authenticate posts a username/password form to the
 * j_spring_security_check path and maps a 401 to false. login sends an API key and, on a 2xx
 * reply, getTokenHeaders turns the JSON bearer token, cookies and any CSRF header into headers for
 * later requests. Login failures become ScanCliException authorization failures.
 */
package com.garnorio.scan.cli.authentication.client;

import com.garnorio.core.json.JsonUtil;
import com.garnorio.core.rest.exception.RestException;
import com.garnorio.scan.tool.api.util.ContextPathUtil;
import com.garnorio.scan.cli.authentication.api.IAuthApi;
import com.garnorio.scan.cli.exception.ScanCliException;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestOperations;
import org.springframework.web.client.RestTemplate;

/**
 * Client IAuthApi implementation that uses Spring's RestTemplate.
 */
public class AuthRestClient implements IAuthApi {
    /**
     * Header name under which the server returns a CSRF token; its values are copied into the
     * headers that login returns.
     */
    private static final String CSRF_HEADER = "X-CSRF-TOKEN";
    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final RestOperations restTemplate;
    private final String host;
    private final int port;
    private final String context;
    private final String scheme;

    public AuthRestClient(String scheme, String host, Integer port, @Nullable String context, RestTemplate restTemplate) {
        this.scheme = scheme;
        this.host = host;
        this.port = port;
        this.context = ContextPathUtil.fixUpContextPath(context);
        this.restTemplate = restTemplate;
    }

    @Override
    public boolean authenticate(String username, String password) {
        logger.debug("authenticate {}...", username);
        String url = null;
        try {
            url = String.format("%s://%s:%s%s/j_spring_security_check", this.scheme, this.host, this.port, this.context);

            MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
            form.add("j_username", username);
            form.add("j_password", password);

            ResponseEntity<String> result = restTemplate.postForEntity(url, form, String.class);
            // Only 204 No Content counts as success; any other status that does not throw,
            // including 200, returns false.
            if (!HttpStatus.NO_CONTENT.equals(result.getStatusCode())) {
                return false;
            }
        } catch (RestException e) {
            // A 401 means the credentials were rejected and becomes false, while every other
            // failure propagates; the same mapping is applied below to Spring's
            // HttpClientErrorException.
            if (HttpStatus.UNAUTHORIZED.equals(e.getHttpStatus())) {
                return false;
            } else {
                throw e;
            }
        } catch (HttpClientErrorException e) {
            if (HttpStatus.UNAUTHORIZED.equals(e.getStatusCode())) {
                return false;
            } else {
                throw e;
            }
        }
        return true;
    }

    @Override
    public HttpHeaders login(String apiKey) {
        logger.debug("authenticate via API key");
        String url = null;
        try {
            url = String.format("%s://%s:%s%s/api/tokens/authenticate", this.scheme, this.host, this.port, this.context);

            HttpHeaders headers = new HttpHeaders();
            // The API key is sent with the "token" scheme; getTokenHeaders replaces it with a
            // "Bearer" header for later calls.
            headers.set("Authorization", "token " + apiKey);
            HttpEntity<String> entity = new HttpEntity<>("parameters", headers);

            ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.POST, entity, String.class);

            // Only a 2xx reply is parsed; other statuses that do not throw fall through to the
            // generic failure at the end.
            if (response.getStatusCode().is2xxSuccessful()) {
                return getTokenHeaders(response);
            }
        } catch (RestException e) {
            if (HttpStatus.UNAUTHORIZED.equals(e.getHttpStatus())) {
                throw ScanCliException.authorizationFailure("API key (Unauthorized)");
            } else {
                throw e;
            }
        } catch (HttpClientErrorException e) {
            if (HttpStatus.UNAUTHORIZED.equals(e.getStatusCode())) {
                throw ScanCliException.authorizationFailure("API key (Unauthorized)");
            } else {
                throw e;
            }
        } catch (IOException e) {
            // Thrown when the 2xx body cannot be read as JSON; it is wrapped in an unchecked
            // exception so callers see the RuntimeException the interface documents.
            throw new RuntimeException("Error parsing authorization token from application", e);
        }

        throw ScanCliException.authorizationFailure("API key");
    }

    /** Converts the response to the cookie/header we will use going forward */
    private HttpHeaders getTokenHeaders(ResponseEntity<String> response) throws IOException {
        HttpHeaders headers = new HttpHeaders();

        JsonNode root = JsonUtil.configuredObjectMapper().readTree(response.getBody());
        // The body is expected to be a JSON object with a bearerToken field, e.g.
        // {"bearerToken":"abc"} yields the header "Bearer abc".
        String token = root.get("bearerToken").asText();

        headers.set("Authorization", "Bearer " + token);

        // A reply without Set-Cookie headers yields an empty list, so no Cookie header is added.
        List<String> cookies = Optional.ofNullable(response.getHeaders().get("Set-Cookie"))
                .orElse(Collections.emptyList());
        for (String cookie : cookies) {
            // Drops segments that start with Path= and keeps the rest, e.g. "S=1;Path=/;Secure"
            // becomes "S=1;Secure".
            String cleansedCookie = Arrays.stream(cookie.split(";")).filter(s -> !s.startsWith("Path="))
                    .collect(Collectors.joining(";"));
            headers.add("Cookie", cleansedCookie);
        }

        // Every CSRF value the server returned is copied; when there are none, the result carries
        // only Authorization and any cookies.
        Optional.ofNullable(response.getHeaders().get(CSRF_HEADER)).orElse(Collections.emptyList())
                .forEach((csrfHeaderValue) -> {
                    headers.add(CSRF_HEADER, csrfHeaderValue);
                });

        return headers;
    }
}
