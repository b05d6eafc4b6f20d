/*
 * Lists the kinds of entry a scan node can represent.
 */
package com.garnorio.scan.scanner.api;

public enum NodeType {
    FILE, DIRECTORY, ARCHIVE, PLACEHOLDER;
}
