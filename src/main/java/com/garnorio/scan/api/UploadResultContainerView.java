/*
 * Wraps the set of upload results read from JSON, comparing and hashing by set contents.
 */
package com.garnorio.scan.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.Set;

public class UploadResultContainerView {
    /**
     * Set once by the constructor and never changed afterwards; it holds whatever set the
     * constructor received, including null.
     */
    private Set<UploadResultView> uploadResults;

    @JsonCreator
    public UploadResultContainerView(@JsonProperty("uploadResults") final Set<UploadResultView> uploadResults) {
        this.uploadResults = uploadResults;
    }

    public Set<UploadResultView> getUploadResults() {
        return uploadResults;
    }

    @Override
    public int hashCode() {
        // A null set still hashes, giving 31, since Objects.hash treats it as a one-element array
        // holding null.
        return Objects.hash(uploadResults);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof UploadResultContainerView) {
            final UploadResultContainerView other = (UploadResultContainerView) obj;
            return Objects.equals(this.getUploadResults(), other.getUploadResults());
        }
        return false;
    }
}
