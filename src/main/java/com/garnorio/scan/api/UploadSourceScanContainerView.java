/*
 * Groups the UploadSourceView entries of one batch for IUploadApi.uploadMultipleFiles, and unlike
 * the other views here has no Jackson creator annotations.
 */
package com.garnorio.scan.api;

import java.util.List;
import java.util.Objects;

public class UploadSourceScanContainerView {

    private final List<UploadSourceView> uploadSourceViewList;

    public UploadSourceScanContainerView(List<UploadSourceView> uploadSourceViewList) {
        // A null list fails here with a NullPointerException, and because the field is final,
        // getUploadSourceViewList never returns null.
        Objects.requireNonNull(uploadSourceViewList, "Upload source view list can't be null");
        this.uploadSourceViewList = uploadSourceViewList;
    }

    public List<UploadSourceView> getUploadSourceViewList() {
        return uploadSourceViewList;
    }

}
