/*
 * Unchecked scan error built from a message, a cause or both, optionally with a Failure; none of
 * its constructors sets a MessageValue, so getErrorCode returns null.
 */
package com.garnorio.scan.tool.api.exception;

public class ScanServerException extends BlackDuckScanException {
    private static final long serialVersionUID = 1L;

    public ScanServerException(Throwable cause) {
        super(cause);
    }

    public ScanServerException(String message) {
        super(message);
    }

    public ScanServerException(String message, Throwable cause) {
        super(message, cause);
    }

    public ScanServerException(String message, Throwable cause, Failure failure) {
        super(message, cause, failure);
    }

}
