/*
 * Lists seven kinds of node as plain constants.
 */
package com.garnorio.scan.tool.api;

public enum NodeType {
    FILE,
    DIRECTORY,
    ARCHIVE,
    PLACEHOLDER,
    UNKNOWN,
    DECLARED_COMPONENT,
    SBOM;

    /**
     * Cached once, because values() returns a new array copy on each call.
     */
    public static final NodeType[] VALUES = values();
}
