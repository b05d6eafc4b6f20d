/*
 * Lists the kinds of file signature a scan node can carry.
 */
package com.garnorio.scan.scanner.api;

public enum ClientSignatureType {
    FILE_SHA1, FILE_MD5, FILE_CLEAN_SHA1;
}
