package com.garnorio.core.exception;

/**
 * Unchecked exception for internal server faults; the REST layer reports it as an internal server
 * error.
 */
public class BlackDuckServerException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public BlackDuckServerException(final String message) {
        super(message);
    }

    public BlackDuckServerException(final Throwable cause) {
        super(cause);
    }

    public BlackDuckServerException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
