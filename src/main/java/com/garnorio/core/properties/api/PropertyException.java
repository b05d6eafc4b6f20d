package com.garnorio.core.properties.api;

import com.garnorio.core.exception.GarnoRioException;
import com.garnorio.core.message.MessageValue;

/**
 * A property is missing or its value cannot be converted.
 */
public class PropertyException extends GarnoRioException {
    private static final long serialVersionUID = 1L;

    public PropertyException(final MessageValue messageValue, final Throwable cause) {
        super(messageValue, cause);
    }
}
