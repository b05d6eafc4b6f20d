package com.garnorio.scan.tool.api;

/**
 * The state of a scan on the server.
 */
public enum ScanState {
    STARTED,
    COMPLETED,
    FAILED(true);

    private final boolean error;

    ScanState() {
        this(false);
    }

    ScanState(boolean error) {
        this.error = error;
    }

    public boolean isError() {
        return error;
    }
}
