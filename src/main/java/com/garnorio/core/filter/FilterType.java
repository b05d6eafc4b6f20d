package com.garnorio.core.filter;

/**
 * Enumeration for identifying the type of filter in the UI.
 *
 */
public enum FilterType {
    // static filter (i.e. all values are provided)
    STATIC("static-filter"),

    // static filter, but takes a user-provided query for filtering the values
    QUICK("quick-filter"),

    // dynamic filter, everything is provided by the user
    DYNAMIC("dynamic-filter"),

    // some form of range filter
    RANGE("range-filter"),

    // minimum value filter
    MINIMUM_VALUE("minimum-value-filter"),

    // static filter that supports selecting a single value
    STATIC_SINGLE("static-single-filter"),

    // static date filter
    STATIC_DATE("static-date-filter");

    /**
     * This is the identifier the UI uses, distinct from the constant name.
     */
    private String type;

    private FilterType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
