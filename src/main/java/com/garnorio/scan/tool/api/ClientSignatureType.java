/*
 * Names ten client signature kinds as plain constants, with no fields or behavior.
 */
package com.garnorio.scan.tool.api;

public enum ClientSignatureType {
    FILE_SHA1, FILE_MD5, FILE_CLEAN_SHA1, SHALLOW_NO_SIZE, SHALLOW_WITH_SIZE, SHALLOW_NO_SIZE_CLEAR, SHALLOW_WITH_SIZE_CLEAR, STRUCTURE_ONLY, DEEP_NO_SIZE, DEEP_WITH_SIZE
}
