package com.garnorio.scan.cli.tool;

/**
 * Thrown when a self-test properties resource lacks a required property.
 */
public class IncompleteTestPropertiesException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public IncompleteTestPropertiesException(String message) {
        super(message);
    }
}
