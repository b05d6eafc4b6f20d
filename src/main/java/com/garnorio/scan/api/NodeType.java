/*
 * Scan node kinds; VALUES holds the array from a single values() call for reuse.
 */
package com.garnorio.scan.api;

public enum NodeType {
    FILE,
    DIRECTORY,
    ARCHIVE,
    PLACEHOLDER,
    UNKNOWN,
    DECLARED_COMPONENT;

    public static final NodeType[] VALUES = values();
}
