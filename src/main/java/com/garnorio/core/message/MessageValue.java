/*
 * Holds a resolved message, pairing its definition, and so its code, with the final text and the
 * arguments keyed by name, as MessageLookup produces them.
 */
package com.garnorio.core.message;

import java.util.Collections;
import java.util.Map;

/**
 * A looked-up message: its definition, the resolved text and the named arguments it was built
 * from.
 */
public class MessageValue {
    private final MessageDefinition definition;

    private final String message;

    private final Map<String, ?> arguments;

    public MessageValue(final MessageDefinition definition, final String message, final Map<String, ?> arguments) {
        this.definition = definition;
        this.message = message;
        this.arguments = arguments;
    }

    public static MessageValue valueOf(final String code, final String message) {
        // For text that needs no lookup: the definition has no argument names and the argument map
        // is empty.
        return new MessageValue(new MessageDefinition(code), message, Collections.<String, Object> emptyMap());
    }

    public MessageDefinition getDefinition() {
        return definition;
    }

    public String getMessage() {
        return message;
    }

    public Map<String, ?> getArguments() {
        return arguments;
    }

    public <T> T getArgument(final String name, final Class<T> type) {
        // A missing name gives null; a value of another type throws ClassCastException.
        return type.cast(arguments.get(name));
    }

    @Override
    public String toString() {
        return definition.getCode() + ": " + message;
    }
}
