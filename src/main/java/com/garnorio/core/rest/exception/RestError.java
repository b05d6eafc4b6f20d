/*
 * Carries one error of a REST error response as final fields that Jackson fills through the
 * annotated constructor and reads back through the getters.
 */
package com.garnorio.core.rest.exception;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * One error of a REST error response: its code, text and named arguments.
 */
public class RestError {
    private final String errorCode;

    private final String errorMessage;

    private final Map<String, String> arguments;

    /**
     * Jackson matches each JSON property by the name in its annotation; a property missing from
     * the JSON arrives here as null.
     */
    @JsonCreator
    public RestError(@JsonProperty("errorCode") final String errorCode, @JsonProperty("errorMessage") final String errorMessage,
            @JsonProperty("arguments") final Map<String, String> arguments) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        // The map is kept, not copied, so later changes by the caller show through getArguments.
        this.arguments = arguments;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public Map<String, String> getArguments() {
        return arguments;
    }
}
