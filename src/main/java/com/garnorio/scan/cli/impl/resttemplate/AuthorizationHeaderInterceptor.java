/*
 * Adds HTTP headers to each outgoing Apache HttpClient request, asking the supplier afresh every
 * time a request is processed, so the header set can differ from one request to the next.
 */
package com.garnorio.scan.cli.impl.resttemplate;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;
import org.springframework.http.HttpHeaders;

/**
 * {@link HttpRequestInterceptor} to add HTTP headers
 */
public class AuthorizationHeaderInterceptor implements HttpRequestInterceptor {
    private final Supplier<HttpHeaders> headerSupplier;

    public AuthorizationHeaderInterceptor(Supplier<HttpHeaders> headerSupplier) {
        // A null supplier fails here, at construction, rather than on the first request.
        this.headerSupplier = Objects.requireNonNull(headerSupplier);
    }

    @Override
    public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
        HttpHeaders headers = headerSupplier.get();
        for (Map.Entry<String, List<String>> headerSet : headers.entrySet()) {
            for (String headerValue : headerSet.getValue()) {
                // addHeader appends, so a name with two values yields two header lines, and any
                // header already on the request with that name stays.
                request.addHeader(headerSet.getKey(), headerValue);
            }
        }
    }
}
