/*
 * Groups error codes into six categories, each with a short category code such as ERR01 and a
 * display message; ErrorCode joins the category code with its own number to form labels, and its
 * constructor rejects any category code that lacks ERR.
 */
package com.garnorio.scan.tool.api.exception;

public enum ErrorCategory {
    EXTERNAL_COMMUNICATION("ERR01", "External Communication Error"),

    INTERNAL_COMMUNICATION("ERR02", "Internal Communication Error"),

    RESOURCE_ALLOCATION("ERR03", "Resource Allocation Error"),

    INTERNAL_ERROR("ERR04", "Internal Server Error."),

    EXTERNAL_ERROR("ERR05", "External Error"),

    STOPPED_BY_USER("ERR06", "Stopped by User");

    private final String message;
    private final String categoryCode;

    private ErrorCategory(String categoryCode, String message) {
        this.categoryCode = categoryCode;
        this.message = message;
    }

    public String getCategoryCode() {
        return categoryCode;
    }

    public String getMessage() {
        return message;
    }
}
