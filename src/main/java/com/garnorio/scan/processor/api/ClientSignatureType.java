/*
 * Lists the hash kinds a client can compute for a file.
 */
package com.garnorio.scan.processor.api;

public enum ClientSignatureType {

    FILE_SHA1,
    FILE_MD5,
}
