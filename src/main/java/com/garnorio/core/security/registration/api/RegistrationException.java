/*
 * Base exception for registration failures, carrying a MessageValue and an optional cause; the
 * one-argument constructor passes a null cause.
 */
package com.garnorio.core.security.registration.api;

import com.garnorio.core.exception.GarnoRioException;
import com.garnorio.core.message.MessageValue;

public class RegistrationException extends GarnoRioException {

    public RegistrationException(MessageValue messageValue) {
        this(messageValue, null);
    }

    public RegistrationException(MessageValue messageValue, Throwable cause) {
        super(messageValue, cause);
    }

}
