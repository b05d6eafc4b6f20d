/*
 * Rest exception fixed to HTTP 400 Bad Request, wrapping the given error data and cause.
 */
package com.garnorio.core.rest.exception;

import org.springframework.http.HttpStatus;

public class Rest400Exception extends RestException {
    private static final long serialVersionUID = 1L;

    public Rest400Exception(RestErrorData restErrorData, Throwable ex) {
        super(HttpStatus.BAD_REQUEST, restErrorData, ex);
    }
}
