/*
 * Wraps every request made by the Apache-backed Spring factory so that a gzip-encoded body is
 * finished correctly. When the request's Content-Encoding header is exactly "gzip" at the first
 * getBody call, the body stream is wrapped in a GZIPOutputStream whose flush closes it. Closing
 * writes the gzip trailer and also closes the delegate's stream, so the body is complete once
 * Spring flushes it. Every other method passes straight through to the delegate.
 */
package com.garnorio.scan.cli.impl.resttemplate;

import com.google.common.base.Preconditions;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.util.Objects;
import java.util.zip.GZIPOutputStream;

import org.apache.http.client.HttpClient;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;

/**
 * This class is required for gzip compression.  This is because when writing to a gzipped output stream
 * you must explicitly close it for it to be complete; you can't just flush it.
 *
 *
 */
public class CustomClientHttpRequestFactory extends HttpComponentsClientHttpRequestFactory {
    /**
     * A delegating request that changes only getBody; the method, URI, headers and execution all
     * come from the wrapped request.
     */
    private static final class WrappedClientHttpRequest implements ClientHttpRequest {
        private final ClientHttpRequest delegate;

        /**
         * Created on the first getBody call and reused afterwards, so repeated calls return the
         * same, possibly gzip-wrapped, stream.
         */
        private volatile OutputStream body;

        private WrappedClientHttpRequest(ClientHttpRequest delegate) {
            this.delegate = Preconditions.checkNotNull(delegate);
        }

        protected ClientHttpRequest delegate() {
            return delegate;
        }

        @Override
        public OutputStream getBody() throws IOException {
            if (body == null) {
                body = delegate().getBody();
                // The header is read only once, when the body is first requested. Content-Encoding
                // must therefore be set before that call, and the comparison is case-sensitive, so
                // "GZIP" would leave the body uncompressed.
                if (Objects.equals(this.getHeaders().getFirst("Content-Encoding"), "gzip")) {
                    body = new FilterOutputStream(new GZIPOutputStream(body)) {
                        @Override
                        public void flush() throws IOException {
                            // Here "out" is the GZIPOutputStream. Closing it writes the gzip
                            // trailer and closes the underlying body stream, so any later write to
                            // this stream fails.
                            out.close();
                        }
                    };
                }
            }
            return body;
        }

        @Override
        public HttpMethod getMethod() {
            return delegate().getMethod();
        }

        @Override
        public URI getURI() {
            return delegate().getURI();
        }

        @Override
        public HttpHeaders getHeaders() {
            return delegate().getHeaders();
        }

        @Override
        public ClientHttpResponse execute() throws IOException {
            return delegate().execute();
        }
    }

    public CustomClientHttpRequestFactory(HttpClient httpClient) {
        super(httpClient);
    }

    /**
     * Called from RestTemplate to create a Request
     */
    @Override
    public ClientHttpRequest createRequest(URI uri, HttpMethod httpMethod) throws IOException {
        // Each request from the parent factory is wrapped, so the gzip handling applies to every
        // request RestTemplate creates through this factory.
        return new WrappedClientHttpRequest(super.createRequest(uri, httpMethod));
    }
}
