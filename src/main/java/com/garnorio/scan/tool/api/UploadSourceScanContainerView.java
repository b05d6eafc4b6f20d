/*
 * Holds a required list of upload sources and returns it unchanged. It has no equals of its own,
 * so instances compare by identity.
 */
package com.garnorio.scan.tool.api;

import java.util.List;
import java.util.Objects;

public class UploadSourceScanContainerView {
    private final List<UploadSourceView> uploadSourceViewList;

    public UploadSourceScanContainerView(List<UploadSourceView> uploadSourceViewList) {
        // A null list fails at construction with the given message.
        Objects.requireNonNull(uploadSourceViewList, "Upload source view list can't be null");
        this.uploadSourceViewList = uploadSourceViewList;
    }

    public List<UploadSourceView> getUploadSourceViewList() {
        return uploadSourceViewList;
    }

}
