/*
 * Lists database constraint kinds, each carrying the suffix appended to derived constraint names.
 */
package com.garnorio.core.validation.db.annotation;

public enum DbConstraintType {
    NONE(""), PRIMARY_KEY("pkey"), FOREIGN_KEY("fkey"), UNIQUE("key"), CHECK("check"), UNIQUE_INDEX("idx_unique");

    private final String suffix;

    private DbConstraintType(String name) {
        suffix = name;
    }

    /**
     * Returns the suffix, e.g. UNIQUE gives "key" and PRIMARY_KEY gives "pkey".
     */
    @Override
    public String toString() {
        return suffix;
    }

}
