/*
 * Binds one entry of a REST error body; the JSON field named order, not errorCode, supplies the
 * error code, with errorMessage and arguments mapped by name.
 */
package com.garnorio.scan.tool.api.exception;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

public class RestError extends AbstractScanError {

    public RestError(@JsonProperty("order") String errorCode, @JsonProperty("errorMessage") String errorMessage, @JsonProperty("arguments") Map<String, String> arguments) {
        super(errorCode, errorMessage, arguments);
    }
}
