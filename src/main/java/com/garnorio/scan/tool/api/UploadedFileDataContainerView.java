/*
 * Wraps a set of uploaded-file records, each a uri with a sha1, for JSON binding, and compares
 * containers by that set alone.
 */
package com.garnorio.scan.tool.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.Set;

public class UploadedFileDataContainerView {
    private Set<UploadedFileDataView> uploadedFileDatas;

    @JsonCreator
    public UploadedFileDataContainerView(@JsonProperty("uploadedFileDatas") Set<UploadedFileDataView> uploadedFileDatas) {
        // The set is kept as passed in, so a null set stays null, and two containers that both
        // hold null are equal.
        this.uploadedFileDatas = uploadedFileDatas;
    }

    public Set<UploadedFileDataView> getUploadedFileDatas() {
        return uploadedFileDatas;
    }

    @Override
    public int hashCode() {
        return Objects.hash(uploadedFileDatas);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj instanceof UploadedFileDataContainerView) {
            final UploadedFileDataContainerView other = (UploadedFileDataContainerView) obj;

            // Set equality ignores order and relies on UploadedFileDataView equality over uri and
            // sha1.
            return Objects.equals(uploadedFileDatas, other.uploadedFileDatas);
        }
        return false;
    }
}
