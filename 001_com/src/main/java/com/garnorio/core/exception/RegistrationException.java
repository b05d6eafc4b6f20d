package com.garnorio.core.exception;

import com.garnorio.core.message.MessageValue;

/**
 * This exception type is used for errors encountered during the registration process.
 *
 */
public class RegistrationException extends GarnoRioException {
    private static final long serialVersionUID = 1L;

    /**
     * The detail comes as a MessageValue, not as a plain text message.
     */
    public RegistrationException(final MessageValue messageValue) {
        super(messageValue);
    }

}
