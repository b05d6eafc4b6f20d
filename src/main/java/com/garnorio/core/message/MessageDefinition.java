package com.garnorio.core.message;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A message code (a bundle key in braces) with the names of its arguments, in the order the
 * arguments are passed to a lookup.
 */
public class MessageDefinition {
    private final String code;

    private final List<String> argumentNames;

    public MessageDefinition(final String code, final String... argumentNames) {
        this.code = code;
        this.argumentNames = Collections.unmodifiableList(Arrays.asList(argumentNames));
    }

    public String getCode() {
        return code;
    }

    public List<String> getArgumentNames() {
        return argumentNames;
    }

    @Override
    public String toString() {
        return code + argumentNames;
    }
}
