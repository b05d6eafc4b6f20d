/*
 * Extends a single error with an optional list of nested errors, so one JSON body carries a
 * top-level error plus the individual errors under it.
 */
package com.garnorio.core.rest.exception;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

/**
 * Body of a REST error response: the error itself and, for a failed validation, the single errors.
 */
public class RestErrorData extends RestError {
    private final List<RestError> errors;

    /**
     * Used for errors that have no nested list; getErrors then returns null, not an empty list.
     */
    public RestErrorData(final String errorCode, final String errorMessage, final Map<String, String> arguments) {
        this(errorCode, errorMessage, arguments, null);
    }

    /**
     * Jackson's entry point; an absent errors property likewise leaves the list null.
     */
    @JsonCreator
    public RestErrorData(@JsonProperty("errorCode") final String errorCode, @JsonProperty("errorMessage") final String errorMessage,
            @JsonProperty("arguments") final Map<String, String> arguments, @JsonProperty("errors") final List<RestError> errors) {
        super(errorCode, errorMessage, arguments);
        this.errors = errors;
    }

    public List<RestError> getErrors() {
        return errors;
    }
}
