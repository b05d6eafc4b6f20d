/*
 * Turns a message definition and its arguments into a PropertyException whose text comes from the
 * message lookup, and logs it at debug level with the property name. It only builds the exception;
 * the caller is the one who throws it.
 */
package com.garnorio.core.properties;

import com.garnorio.core.message.IMessageLookup;
import com.garnorio.core.message.MessageDefinition;
import com.garnorio.core.properties.api.PropertyException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds property exceptions, resolving their text through the message lookup.
 */
public class PropertyExceptionHandler {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final IMessageLookup msgLookup;

    public PropertyExceptionHandler(final IMessageLookup msgLookup) {
        this.msgLookup = msgLookup;
    }

    public PropertyException createPropertyException(final String propertyName, final MessageDefinition definition, final Object... arguments) {
        // Without a cause, the exception is built with a null cause.
        return createPropertyException(null, propertyName, definition, arguments);
    }

    public PropertyException createPropertyException(final Throwable cause, final String propertyName, final MessageDefinition definition,
            final Object... arguments) {
        final PropertyException e = new PropertyException(msgLookup.lookup(definition, arguments), cause);
        // The property name appears only in this log line; the exception text comes from the
        // message definition and its arguments.
        logger.debug("Property '{}': {}", propertyName, e.getMessage());
        return e;
    }
}
