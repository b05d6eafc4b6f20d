/*
 * Checked exception for a failed scan, carrying a message and optionally a cause and a Failure,
 * all passed up to the parent exception.
 */
package com.garnorio.scan.cli.api;

import com.garnorio.scan.tool.api.exception.BlackDuckScanCheckedException;
import com.garnorio.scan.tool.api.exception.Failure;

public class SigGenScanFailedException extends BlackDuckScanCheckedException {
    private static final long serialVersionUID = 1L;

    public SigGenScanFailedException(String message, Failure failure) {
        // Delegates with a null cause.
        this(message, null, failure);
    }

    public SigGenScanFailedException(final String msg, final Throwable cause) {
        super(msg, cause);
    }

    public SigGenScanFailedException(final String msg, final Throwable cause, Failure failure) {
        super(msg, cause, failure);
    }

}
