/*
 * Names the three outcomes of uploading a file: already present, uploaded, or failed.
 */
package com.garnorio.scan.tool.api;

public enum UploadFileStatus {
    FILE_EXIST,
    FILE_UPLOAD_SUCCESS,
    FILE_UPLOAD_FAIL;

}
