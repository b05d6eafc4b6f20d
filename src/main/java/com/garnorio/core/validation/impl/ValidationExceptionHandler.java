/*
 * Builds ValidationError and ValidationException objects from message definitions, resolving each
 * message through the injected IMessageLookup. Single errors and error lists can both be wrapped.
 * When a list holds anything other than one error, it is summarised in one VALIDATION_LIST message
 * whose argument is a numbered text of the individual messages.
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

    public ValidationExceptionHandler(IMessageLookup msgLookup) {
        this.msgLookup = msgLookup;
    }

    public ValidationException createValidationException(List<ValidationError> errors) {
        return createValidationException(ValidationMessages.VALIDATION_LIST, errors);
    }

    private ValidationException createValidationException(MessageDefinition validationListMessage,
            List<ValidationError> errors) {
        // One error becomes the exception on its own, with no cause and no summary lookup; any
        // other count, including zero, goes through the numbered summary.
        if (errors.size() == 1) {
            return createValidationException(errors.get(0), null);
        } else {
            StringBuilder b = new StringBuilder();
            b.append("\r\n");
            int i = 0, ctr = 0;
            for (ValidationError w : errors) {
                if (i != 0) {
                    b.append(", ").append("\r\n");
                }
                // For messages A and B the text is a line break, then 1: A, then a comma and a
                // line break, then 2: B. An empty list leaves only the opening line break.
                b.append(++ctr + ": ");
                b.append(w.getMessage());
                i++;
            }
            String listErrorMsg = b.toString();
            MessageValue msgValue = msgLookup.lookup(validationListMessage, listErrorMsg);
            logger.info(listErrorMsg);
            ValidationException e = new ValidationException(msgValue, errors);

            return e;
        }
    }

    public ValidationError createValidationError(MessageDefinition definition, Object... args) {
        MessageValue value = msgLookup.lookup(definition, args);
        ValidationError error = new ValidationError(value);
        return error;
    }

    public ValidationException createValidationException(MessageDefinition definition, Object... args) {
        return createValidationException(null, definition, args);
    }

    /**
     * The single error's message value also serves as the exception's own message, and the cause
     * may be null.
     */
    public ValidationException createValidationException(Exception cause, MessageDefinition definition, Object... args) {
        ValidationError error = createValidationError(definition, args);
        return new ValidationException(error.getMessageValue(), Collections.singletonList(error), cause);
    }

    /**
     * Called only for the single-error case above.
     */
    private ValidationException createValidationException(ValidationError error, Throwable cause) {
        ValidationException e = new ValidationException(error, cause);
        return e;
    }

}
