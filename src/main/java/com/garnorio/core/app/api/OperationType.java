package com.garnorio.core.app.api;

/**
 * An enum representing the supported Operations based on a particular resource.
 *
 */
public enum OperationType {
    /**
     * Each constant's name() and valueOf() string is its identifier, so renaming a constant
     * changes the value other code reads or writes.
     */
    CREATE,
    UPDATE,
    DELETE;
}
