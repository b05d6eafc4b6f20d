package com.garnorio.scan.cli.tool;

/**
 * Thrown when the self test of the scan client cannot be carried out.
 */
public class TestFailedException extends Exception {
    private static final long serialVersionUID = 1L;

    public TestFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
