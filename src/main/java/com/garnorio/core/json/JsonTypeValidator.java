package com.garnorio.core.json;

/**
 * Process-wide setting whether JSON values of an invalid type raise an error.
 */
public final class JsonTypeValidator {

    public static final JsonTypeValidator JSON_TYPE_VALIDATOR = new JsonTypeValidator();

    private volatile boolean enforcing = true;

    private JsonTypeValidator() {
    }

    public void setEnforcing(final boolean enforcing) {
        this.enforcing = enforcing;
    }
}
