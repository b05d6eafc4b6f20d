/*
 * Unchecked scan error carrying a display message, an optional MessageValue that supplies an error
 * code, and an optional Failure with structured details. The public constructors require a
 * MessageValue; the protected ones take a plain message or cause and leave the MessageValue null,
 * so getErrorCode returns null for those. The message field is kept apart from Throwable's own so
 * getMessage returns exactly what each constructor chose.
 */
package com.garnorio.scan.tool.api.exception;

import com.garnorio.core.message.MessageValue;

import java.util.Optional;

import javax.annotation.Nonnull;

public class BlackDuckScanException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final String message;
    private final MessageValue messageValue;
    private final Failure failure;

    public BlackDuckScanException(MessageValue messageValue) {
        super(messageValue.getMessage());
        this.message = messageValue.getMessage();
        this.messageValue = messageValue;
        this.failure = null;
    }

    public BlackDuckScanException(MessageValue messageValue, Throwable cause) {
        super(messageValue.getMessage(), cause);
        this.message = messageValue.getMessage();
        this.messageValue = messageValue;
        this.failure = null;
    }

    /**
     * Both message and cause come from the Failure: its user message becomes this exception's
     * message, and an absent cause becomes null; a null failure throws NullPointerException at the
     * first call on it.
     */
    public BlackDuckScanException(MessageValue messageValue, @Nonnull Failure failure) {
        super(failure.getUserMessage(), failure.getCause().orElse(null));
        this.message = failure.getUserMessage();
        this.messageValue = messageValue;
        this.failure = failure;
    }

    protected BlackDuckScanException(String message) {
        super(message);
        this.message = message;
        this.messageValue = null;
        this.failure = null;
    }

    protected BlackDuckScanException(String message, Throwable cause) {
        super(message, cause);
        this.message = message;
        this.messageValue = null;
        this.failure = null;
    }

    protected BlackDuckScanException(String message, Throwable cause, Failure failure) {
        super(message, cause);
        this.message = message;
        this.messageValue = null;
        this.failure = failure;
    }

    protected BlackDuckScanException(Throwable cause) {
        super(cause);
        // Throwable(cause) sets the detail message to cause.toString(), or to null for a null
        // cause, and that text is copied here.
        this.message = super.getMessage();
        this.messageValue = null;
        this.failure = null;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public String getErrorCode() {
        return (messageValue == null ? null : messageValue.getDefinition().getCode());
    }

    public MessageValue getMessageValue() {
        return messageValue;
    }

    public Optional<Failure> getFailure() {
        return Optional.ofNullable(failure);
    }

    @Override
    public String toString() {
        String msg = getLocalizedMessage();
        return ((msg != null) ? msg : super.toString());
    }

}
