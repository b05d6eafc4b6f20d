/*
 * Possible outcomes of one file upload: already present, uploaded, or failed.
 */
package com.garnorio.scan.api;

public enum UploadFileStatus {
    FILE_EXIST,
    FILE_UPLOAD_SUCCESS,
    FILE_UPLOAD_FAIL

}
