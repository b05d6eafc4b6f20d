/*
 * Base exception for registration failures, built from a MessageValue with an optional cause; the
 * one-argument constructor passes a null cause.
 */
package com.garnorio.core.security.registration.api;

import com.garnorio.core.exception.GarnoRioException;
import com.garnorio.core.message.MessageValue;

public class RegistrationException extends GarnoRioException {
    private static final long serialVersionUID = 1L;

    public RegistrationException(MessageValue messageValue) {
        this(messageValue, null);
    }

    public RegistrationException(MessageValue messageValue, Throwable cause) {
        super(messageValue, cause);
    }
}
