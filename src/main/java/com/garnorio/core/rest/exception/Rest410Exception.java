/*
 * Rest exception fixed to HTTP 410 Gone, wrapping the given error data and cause.
 */
package com.garnorio.core.rest.exception;

import org.springframework.http.HttpStatus;

public class Rest410Exception extends RestException {
    private static final long serialVersionUID = 1L;

    public Rest410Exception(RestErrorData restErrorData, Throwable ex) {
        super(HttpStatus.GONE, restErrorData, ex);
    }
}
