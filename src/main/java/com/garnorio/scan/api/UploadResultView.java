/*
 * Holds the outcome reported for one uploaded source, identified by its sha1: whether it was
 * uploaded, and an error message. Jackson builds it from JSON through the annotated constructor,
 * matching the property names sha1, uploaded and errorMessage. equals and hashCode use all three
 * fields, so two results match only when hash, flag and message all agree.
 */
package com.garnorio.scan.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public class UploadResultView {
    private String sha1;

    private boolean uploaded;

    private String errorMessage;

    @JsonCreator
    public UploadResultView(@JsonProperty("sha1") final String sha1, @JsonProperty("uploaded") final boolean uploaded,
            @JsonProperty("errorMessage") final String errorMessage) {
        this.sha1 = sha1;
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
            UploadResultView other = (UploadResultView) obj;
            // isUploaded is autoboxed here, and comparing the boxed Booleans gives the same answer
            // as comparing the primitives.
            return Objects.equals(getSha1(), other.getSha1()) && Objects.equals(isUploaded(), other.isUploaded())
                    && Objects.equals(getErrorMessage(), other.getErrorMessage());
        }
        return false;
    }

}
