/*
 * Runtime exception whose message is fixed when it is built, either from a resolved MessageValue,
 * whose definition then supplies the error code, or from plain text or a cause, in which case the
 * error code is null.
 */
package com.garnorio.core.exception;

import com.garnorio.core.message.MessageValue;

/**
 * Unchecked base exception of the application; it carries either a looked-up MessageValue or a
 * plain text message.
 */
public class GarnoRioException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final String message;

    private final MessageValue messageValue;

    /**
     * The messageValue must be non-null; its text becomes both the Throwable message and the
     * stored one.
     */
    public GarnoRioException(final MessageValue messageValue) {
        super(messageValue.getMessage());
        this.message = messageValue.getMessage();
        this.messageValue = messageValue;
    }

    public GarnoRioException(final MessageValue messageValue, final Throwable cause) {
        super(messageValue.getMessage(), cause);
        this.message = messageValue.getMessage();
        this.messageValue = messageValue;
    }

    public GarnoRioException(final Throwable cause) {
        super(cause);
        // Throwable(cause) sets the detail message to the cause's toString, or to null for a null
        // cause, and that text is what gets stored.
        this.message = super.getMessage();
        this.messageValue = null;
    }

    public GarnoRioException(final String message) {
        super(message);
        this.message = message;
        this.messageValue = null;
    }

    public GarnoRioException(final String message, final Throwable cause) {
        super(message, cause);
        this.message = message;
        this.messageValue = null;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public String getErrorCode() {
        return messageValue == null ? null : messageValue.getDefinition().getCode();
    }

    public MessageValue getMessageValue() {
        return messageValue;
    }
}
