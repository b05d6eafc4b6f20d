package com.garnorio.core.exception;

/**
 * Indicates that the current security context does not have the access required to perform the requested operation.
 *
 */
public class AuthorizationException extends GarnoRioException {
    private static final long serialVersionUID = 1L;

    /**
     * The message is passed as plain text, not as a MessageValue.
     */
    public AuthorizationException(final String message) {
        super(message);
    }
}
