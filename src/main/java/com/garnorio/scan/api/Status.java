/*
 * Ordered lifecycle states of a scan, each flagged as an error or not; declaration order matters
 * because isDone compares against COMPLETE.
 */
package com.garnorio.scan.api;

public enum Status {
    UNSTARTED,
    SCANNING,
    SAVING_SCAN_DATA,
    SCAN_DATA_SAVE_COMPLETE,
    REQUESTED_MATCH_JOB,
    MATCHING,
    BOM_VERSION_CHECK,
    BUILDING_BOM,
    COMPLETE,
    CANCELLED,
    CLONED,
    SKIPPED,
    IDENTICAL_RESCAN,
    ERROR_SCANNING(true),
    ERROR_SAVING_SCAN_DATA(true),
    ERROR_MATCHING(true),
    ERROR_BUILDING_BOM(true),
    ERROR(true),

    ;

    private final boolean isError;

    Status() {
        this(false);
    }

    Status(final boolean isError) {
        this.isError = isError;
    }

    public boolean isDone() {
        // True for COMPLETE and for every constant declared after it, including all error states;
        // REQUESTED_MATCH_JOB, for example, is not done.
        return compareTo(COMPLETE) >= 0;
    }

    public boolean isError() {
        return isError;
    }

    public Status asError() {
        switch (this) {
            case SCANNING:
                return ERROR_SCANNING;
            case SCAN_DATA_SAVE_COMPLETE:
            case SAVING_SCAN_DATA:
                return ERROR_SAVING_SCAN_DATA;
            case MATCHING:
                return ERROR_MATCHING;
            case BUILDING_BOM:
                return ERROR_BUILDING_BOM;
            default:
                // Stages without their own error state map to ERROR. For example, COMPLETE gives
                // ERROR, while ERROR_MATCHING returns itself.
                return isError() ? this : ERROR;
        }
    }
}
