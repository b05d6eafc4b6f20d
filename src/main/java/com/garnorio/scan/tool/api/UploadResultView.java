/*
 * Reports the upload outcome for one file keyed by sha1: whether it was uploaded and an optional
 * error message. Jackson fills all three fields, and equals and hashCode use all of them.
 */
package com.garnorio.scan.tool.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public class UploadResultView {
    private String sha1;
    private boolean uploaded;
    private String errorMessage;

    @JsonCreator
    public UploadResultView(@JsonProperty("sha1") String sha1, @JsonProperty("uploaded") boolean uploaded, @JsonProperty("errorMessage") String errorMessage) {
        this.sha1 = sha1;
        // With Jackson's default settings, a JSON body without "uploaded" binds false to this
        // primitive parameter.
        this.uploaded = uploaded;
        this.errorMessage = errorMessage;
    }

    public String getSha1() {
        return sha1;
    }

    public boolean isUploaded() {
        return uploaded;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public int hashCode() {
        return Objects.hash(getSha1(), isUploaded(), getErrorMessage());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof UploadResultView) {
            final UploadResultView other = (UploadResultView) obj;
            // The boolean is boxed for Objects.equals, which gives the same result as == on the
            // two flags; a null sha1 or message compares equal to another null.
            return Objects.equals(getSha1(), other.getSha1()) && Objects.equals(isUploaded(), other.isUploaded()) && Objects.equals(getErrorMessage(), other.getErrorMessage());
        }
        return false;
    }
}
