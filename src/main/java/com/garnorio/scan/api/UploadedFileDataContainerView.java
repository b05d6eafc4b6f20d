/*
 * Wraps a set of UploadedFileDataView entries, which are uri and sha1 pairs, as a JSON body with a
 * single uploadedFileDatas property. IScannerClient.updateUploadedFileData takes it together with
 * a scan id.
 */
package com.garnorio.scan.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.Set;

public class UploadedFileDataContainerView {

    /**
     * In a hash-based set, entries with the same uri and sha1 count only once, because
     * UploadedFileDataView's equals and hashCode use just those two fields.
     */
    private Set<UploadedFileDataView> uploadedFileDatas;

    @JsonCreator
    public UploadedFileDataContainerView(@JsonProperty("uploadedFileDatas") final Set<UploadedFileDataView> uploadedFileDatas) {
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
            UploadedFileDataContainerView other = (UploadedFileDataContainerView) obj;
            return Objects.equals(uploadedFileDatas, other.uploadedFileDatas);
        }
        return false;
    }

}
