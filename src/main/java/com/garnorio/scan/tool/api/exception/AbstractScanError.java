/*
 * Holds the code, message and string argument map of an error reported by a scan service, shared
 * by RestError and RestErrorData; values are stored as passed, with no checks.
 */
package com.garnorio.scan.tool.api.exception;

import java.util.Map;

public class AbstractScanError {
    private final String errorCode;
    private final String errorMessage;
    private final Map<String, String> arguments;

    public AbstractScanError(String errorCode, String errorMessage, Map<String, String> arguments) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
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
