/*
 * Creates ValidationError and ValidationException objects from message definitions, resolving
 * their text through the injected IMessageLookup. A list of one error is wrapped directly. A
 * longer list is joined into a numbered text, looked up against the list message, logged at info
 * level and wrapped together with every error. Other callers can also build a single-error
 * exception straight from a definition and arguments, optionally with a cause.
 */
package com.garnorio.core.validation.impl;

import com.garnorio.core.message.IMessageLookup;
import com.garnorio.core.message.MessageDefinition;
import com.garnorio.core.message.MessageValue;
import com.garnorio.core.validation.ValidationError;
import com.garnorio.core.validation.ValidationException;
import com.garnorio.core.validation.i18n.ValidationMessages;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ValidationExceptionHandler {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final IMessageLookup msgLookup;

    public ValidationExceptionHandler(final IMessageLookup msgLookup) {
	this.msgLookup = msgLookup;
    }

    public ValidationException createValidationException(final List<ValidationError> errors) {
	return createValidationException(ValidationMessages.VALIDATION_LIST, errors);
    }

    /**
     * Two errors with messages "A" and "B" give the text "1: A,\n2: B". With a single error the
     * list message is not used and the exception carries no cause.
     */
    private ValidationException createValidationException(final MessageDefinition validationListMessage, final List<ValidationError> errors) {
	final ValidationException e;
	if (errors.size() == 1) {
	    e = createValidationException(errors.get(0), null);
	} else {
	    boolean firstTime = true;
	    int ctr = 0;
	    final StringBuilder builder = new StringBuilder();
	    for (final ValidationError validationError : errors) {
		// The separator goes before each entry except the first, so the text has no trailing
		// comma.
		if (!firstTime) {
		    builder.append(",\n");
		}
		ctr++;
		builder.append(ctr).append(": ");
		builder.append(validationError.getMessage());

		firstTime = false;
	    }
	    final String listErrorMsg = builder.toString();
	    final MessageValue msgValue = this.msgLookup.lookup(validationListMessage, listErrorMsg);
	    this.logger.info(listErrorMsg);
	    e = new ValidationException(msgValue, errors);
	}
	return e;
    }

    /**
     * Each call does one lookup of the definition with the given arguments, and the resulting
     * value becomes the error's message.
     */
    public ValidationError createValidationError(final MessageDefinition definition, final Object... args) {
	final MessageValue value = this.msgLookup.lookup(definition, args);
	final ValidationError error = new ValidationError(value);
	return error;
    }

    public ValidationException createValidationException(final MessageDefinition definition, final Object... args) {
	return createValidationException(null, definition, args);
    }

    /**
     * The exception's message value is the same as its only error's.
     */
    public ValidationException createValidationException(final Exception cause, final MessageDefinition definition, final Object... args) {
	final ValidationError error = createValidationError(definition, args);
	return new ValidationException(error.getMessageValue(), Collections.singletonList(error), cause);
    }

    private ValidationException createValidationException(final ValidationError error, final Throwable cause) {
	final ValidationException e;
	e = new ValidationException(error, cause);
	return e;
    }
}
