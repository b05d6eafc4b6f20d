/*
 * Rest exception fixed to HTTP 401 Unauthorized, wrapping the given error data and cause.
 */
package com.garnorio.core.rest.exception;

import org.springframework.http.HttpStatus;

public class Rest401Exception extends RestException {
    private static final long serialVersionUID = 1L;

    public Rest401Exception(RestErrorData restErrorData, Throwable ex) {
        super(HttpStatus.UNAUTHORIZED, restErrorData, ex);
    }
}
