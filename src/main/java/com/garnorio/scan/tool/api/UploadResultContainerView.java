/*
 * Wraps a set of per-file upload results for JSON binding, with value equality over that set.
 */
package com.garnorio.scan.tool.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.Set;

public class UploadResultContainerView {

    private Set<UploadResultView> uploadResults;

    @JsonCreator
    public UploadResultContainerView(@JsonProperty("uploadResults") Set<UploadResultView> uploadResults) {
        // Stored as given, so a null set stays null, and two containers that both hold null
        // compare equal.
        this.uploadResults = uploadResults;
    }

    public Set<UploadResultView> getUploadResults() {
        return uploadResults;
    }

    @Override
    public int hashCode() {
        return Objects.hash(uploadResults);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof UploadResultContainerView) {
            final UploadResultContainerView other = (UploadResultContainerView) obj;
            // Set equality ignores order, so the same results in any order make equal containers.
            return Objects.equals(getUploadResults(), other.getUploadResults());
        }
        return false;
    }
}
