/*
 * Immutable pairing of an HTTP status with a message definition, so a predefined error carries
 * both the response status and its translatable message key.
 */
package com.garnorio.core.rest.i18n;

import com.garnorio.core.message.MessageDefinition;

import org.springframework.http.HttpStatus;

/**
 * {@link MessageDefinition} decorator that also specifies an HTTP status.
 *
 */
public class RestCode {

    private final HttpStatus httpStatus;

    private final MessageDefinition errorCode;

    public RestCode(final HttpStatus httpStatus, final MessageDefinition errorCode) {
        this.httpStatus = httpStatus;
        this.errorCode = errorCode;
    }

    public HttpStatus getHttpStatus() {
        return httpStatus;
    }

    public MessageDefinition getErrorCode() {
        return errorCode;
    }

}
