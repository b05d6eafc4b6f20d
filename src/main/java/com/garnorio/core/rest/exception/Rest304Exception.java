package com.garnorio.core.rest.exception;

import org.springframework.http.HttpStatus;

/**
 * Fixes the HTTP status at 304 Not Modified, so callers supply only the error body and cause.
 */
public class Rest304Exception extends RestException {
    private static final long serialVersionUID = 1L;

    public Rest304Exception(RestErrorData restErrorData, Throwable ex) {
        super(HttpStatus.NOT_MODIFIED, restErrorData, ex);
    }
}
