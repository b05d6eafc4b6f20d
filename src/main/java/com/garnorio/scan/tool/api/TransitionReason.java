/*
 * Lists the reasons a scan can move from one state to another, and isError sets the six failure
 * reasons apart from the rest.
 */
package com.garnorio.scan.tool.api;

public enum TransitionReason {
    TOOL_SUBMISSION,
    USER_UPLOAD,
    SCAN_INGESTED,
    COMPLETE,
    CANCELLED,
    CLONED,
    SKIPPED,
    IDENTICAL_RESCAN,
    ERROR_TOOL,
    ERROR_SCANNING,
    ERROR_SAVING_SCAN_DATA,
    ERROR_MATCHING,
    ERROR_BUILDING_BOM,
    ERROR;

    public boolean isError() {
        switch (this) {
        case ERROR_TOOL:
        case ERROR_SCANNING:
        case ERROR_SAVING_SCAN_DATA:
        case ERROR_MATCHING:
        case ERROR_BUILDING_BOM:
        case ERROR:
            return true;
        // Every other reason, such as COMPLETE or SKIPPED, counts as non-error.
        default:
            return false;
        }
    }
}
