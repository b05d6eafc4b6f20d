/*
 * Exception that carries one or more ValidationError objects together with an overall message
 * value. The errors are fixed into an array when the exception is constructed.
 */
package com.garnorio.core.validation;

import com.garnorio.core.exception.GarnoRioException;
import com.garnorio.core.message.MessageValue;

import java.util.List;

public class ValidationException extends GarnoRioException {
    private final ValidationError[] validationErrors;

    /**
     * The list is copied into a new array, so later changes to the caller's list do not change
     * this exception; a null list throws NullPointerException.
     */
    public ValidationException(final MessageValue messageValue, final List<ValidationError> validationErrors) {
        super(messageValue);
        this.validationErrors = validationErrors.toArray(new ValidationError[validationErrors.size()]);
    }

    public ValidationException(final MessageValue messageValue, final List<ValidationError> validationErrors, final Throwable cause) {
        super(messageValue, cause);
        this.validationErrors = validationErrors.toArray(new ValidationError[validationErrors.size()]);
    }

    /**
     * For a single failure, the error's own message value also serves as the exception's message.
     */
    public ValidationException(final ValidationError singleError, final Throwable cause) {
        super(singleError.getMessageValue(), cause);
        this.validationErrors = new ValidationError[] { singleError };
    }

    /**
     * Returns the internal array itself, so callers that change its elements change them for every
     * later reader.
     */
    public ValidationError[] getValidationErrors() {
        return validationErrors;
    }
}
