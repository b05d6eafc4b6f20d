package com.garnorio.core.rest.exception;

import org.springframework.http.HttpStatus;

/**
 * Fixes the HTTP status at 404 Not Found, so callers supply only the error body and cause.
 */
public class Rest404Exception extends RestException {
    private static final long serialVersionUID = 1L;

    public Rest404Exception(RestErrorData restErrorData, Throwable ex) {
        super(HttpStatus.NOT_FOUND, restErrorData, ex);
    }
}
