/*
 * Top-level REST error body: code, message and arguments like RestError, plus an optional list of
 * nested RestError entries. The four-argument constructor carries the JSON names; the
 * three-argument one leaves the list null and serves ScanRestException as an empty fallback.
 */
package com.garnorio.scan.tool.api.exception;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

public class RestErrorData extends AbstractScanError {
    private final List<RestError> errors;

    public RestErrorData(String errorCode, String errorMessage, Map<String, String> arguments) {
        super(errorCode, errorMessage, arguments);
        this.errors = null;
    }

    public RestErrorData(@JsonProperty("order") String errorCode, @JsonProperty("errorMessage") String errorMessage, @JsonProperty("arguments") Map<String, String> arguments,
            @JsonProperty("errors") List<RestError> errors) {
        super(errorCode, errorMessage, arguments);
        this.errors = errors;
    }

    public List<RestError> getErrors() {
        return errors;
    }
}
