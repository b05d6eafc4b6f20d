/*
 * Exception that carries an HTTP status together with the REST error payload, so code that catches
 * it can build a response from both. Its base message is built from the payload's error code and
 * message, and the two-argument constructor passes a null cause to the three-argument one.
 */
package com.garnorio.core.rest.exception;

import com.garnorio.core.exception.GarnoRioException;
import com.garnorio.core.message.MessageValue;

import org.springframework.http.HttpStatus;

/**
 * Generic exception which captures information to propagate through REST calls.
 *
 */
public class RestException extends GarnoRioException {
    private final HttpStatus httpStatus;

    private final RestErrorData restErrorData;

    public RestException(final HttpStatus httpStatus, final RestErrorData restErrorData) {
        this(httpStatus, restErrorData, null);
    }

    public RestException(final HttpStatus httpStatus, final RestErrorData restErrorData, final Throwable cause) {
        // restErrorData must not be null, because its code and message are read here before any
        // field is assigned.
        super(MessageValue.valueOf(restErrorData.getErrorCode(), restErrorData.getErrorMessage()), cause);
        this.httpStatus = httpStatus;
        this.restErrorData = restErrorData;
    }

    public HttpStatus getHttpStatus() {
        return httpStatus;
    }

    public RestErrorData getRestErrorData() {
        return restErrorData;
    }

    @Override
    public String toString() {
        return "RestException [httpStatus=" + httpStatus + ", getErrorCode()=" + getErrorCode() + ", getMessage()=" + getMessage() + "]";
    }

}
