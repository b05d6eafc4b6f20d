/*
 * One instance acts as both a response and a request interceptor and shares two fields between
 * those roles. The response side records a header name and token value when a response carries
 * both "x-csrf-header" and "x-csrf-token". The request side then adds that name and value to later
 * POST, PUT, DELETE and PATCH requests. Until a response has supplied both headers, requests go
 * out with no CSRF header, so the first state-changing call depends on an earlier response.
 */
package com.garnorio.scan.cli.impl.resttemplate;

import java.io.IOException;

import javax.annotation.Nullable;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.RequestLine;
import org.apache.http.protocol.HttpContext;

/**
 * This class maintains the CSRF token received from the Responses and adds them as headers on requests
 *
 *
 */
public class CsrfInterceptor implements HttpResponseInterceptor, HttpRequestInterceptor {
    @Nullable
    private String header; // The name of the header to hold the CSRF token
    @Nullable
    private String token; // The CSRF token value

    public CsrfInterceptor() {
    }

    @Override
    public void process(HttpResponse httpResponse, HttpContext httpContext) throws HttpException, IOException {
        // Both headers must be present; if either is missing, the previously stored name and token
        // stay in use.
        if (httpResponse.containsHeader("x-csrf-header")
                && httpResponse.containsHeader("x-csrf-token")) {
            header = httpResponse.getFirstHeader("x-csrf-header").getValue();
            token = httpResponse.getFirstHeader("x-csrf-token").getValue();
        }

    }

    @Override
    public void process(HttpRequest httpRequest, HttpContext httpContext) throws HttpException, IOException {
        // Both fields start null, so nothing is added before the first qualifying response.
        if (header != null && token != null) {
            RequestLine requestLine = httpRequest.getRequestLine();
            String method = requestLine.getMethod();
            if (isCsrfMethod(method)) {
                httpRequest.addHeader(header, token);
            }
        }
    }

    /**
     * The match ignores case, so "post" qualifies too; GET, HEAD, OPTIONS and any other method get
     * no token.
     */
    private static boolean isCsrfMethod(String method) {
        return method.equalsIgnoreCase("POST") || method.equalsIgnoreCase("PUT")
                || method.equalsIgnoreCase("DELETE") || method.equalsIgnoreCase("PATCH");
    }

}
