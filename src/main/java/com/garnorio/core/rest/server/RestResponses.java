/*
 * Builds Spring response entities that carry a fixed Content-Type header. Instances come only from
 * the static factory, and every public status method hands its body to the one private builder.
 */
package com.garnorio.core.rest.server;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

/**
 * Builds REST responses with a fixed content type.
 */
public final class RestResponses {
    private final MediaType contentType;

    private RestResponses(final MediaType contentType) {
        this.contentType = contentType;
    }

    public static RestResponses json() {
        return new RestResponses(MediaType.APPLICATION_JSON);
    }

    public <T> ResponseEntity<T> ok(final T body) {
        return response(body, HttpStatus.OK);
    }

    public <T> ResponseEntity<T> created(final T body) {
        return response(body, HttpStatus.CREATED);
    }

    /**
     * Headers are created fresh on each call, so responses never share one mutable header set; a
     * null body yields an entity with only headers and status.
     */
    private <T> ResponseEntity<T> response(final T body, final HttpStatus status) {
        final HttpHeaders headers = new HttpHeaders();
        headers.setContentType(contentType);
        return new ResponseEntity<T>(body, headers, status);
    }
}
