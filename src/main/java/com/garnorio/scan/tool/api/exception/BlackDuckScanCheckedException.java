/*
 * Checked counterpart of BlackDuckScanException, created only through protected constructors by
 * subclasses or same-package code, carrying a message, a cause and optionally a Failure. Neither
 * constructor sets a MessageValue, so getMessageValue and getErrorCode return null for every
 * instance built here.
 */
package com.garnorio.scan.tool.api.exception;

import com.garnorio.core.message.MessageValue;

import java.util.Optional;

public class BlackDuckScanCheckedException extends Exception {
    private static final long serialVersionUID = 1L;
    private final String message;
    private final MessageValue messageValue;
    private final Failure failure;

    protected BlackDuckScanCheckedException(String message, Throwable cause) {
        super(message, cause);
        this.message = message;
        this.messageValue = null;
        this.failure = null;
    }

    protected BlackDuckScanCheckedException(String message, Throwable cause, Failure failure) {
        super(message, cause);
        this.message = message;
        this.messageValue = null;
        this.failure = failure;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public MessageValue getMessageValue() {
        return messageValue;
    }

    /**
     * Wraps the failure so an instance built without one yields an empty Optional rather than
     * null.
     */
    public Optional<Failure> getFailure() {
        return Optional.ofNullable(failure);
    }

    public String getErrorCode() {
        return (messageValue == null ? null : messageValue.getDefinition().getCode());
    }

    @Override
    public String toString() {
        // getLocalizedMessage defaults to getMessage, so this prints the stored message alone and
        // falls back to the class name only when it is null.
        String msg = getLocalizedMessage();
        return ((msg != null) ? msg : super.toString());
    }

}
