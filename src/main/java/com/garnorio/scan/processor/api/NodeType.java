/*
 * Kinds of scanned node; each ScanNode carries one as its type.
 */
package com.garnorio.scan.processor.api;

public enum NodeType {

    FILE,
    DIRECTORY,
    ARCHIVE,
    PLACEHOLDER,
}
