/*
 * Copies the headers from a supplied HttpHeaders set onto each outgoing Apache HttpClient request,
 * adding every value of every entry.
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

public class AuthorizationHeaderInteceptor implements HttpRequestInterceptor {
    private final Supplier<HttpHeaders> headerSupplier;

    public AuthorizationHeaderInteceptor(Supplier<HttpHeaders> headerSupplier) {
        this.headerSupplier = Objects.requireNonNull(headerSupplier);
    }

    @Override
    public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
        // The supplier is called again for each request, so changed values such as a renewed token
        // reach the next request without rebuilding the client.
        HttpHeaders headers = headerSupplier.get();
        for (Map.Entry<String, List<String>> headerSet : headers.entrySet()) {
            for (String headerValue : headerSet.getValue()) {
                // addHeader appends rather than replaces, so a header already on the request is
                // kept and a multi-valued entry becomes several header lines.
                request.addHeader(headerSet.getKey(), headerValue);
            }
        }
    }

}
