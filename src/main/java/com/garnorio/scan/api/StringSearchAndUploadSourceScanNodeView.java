/*
 * Pairs an optional string-search result node with an optional upload source, wrapping each null
 * argument as Optional.empty() so the getters never return null; equality and hashing depend on
 * both.
 */
package com.garnorio.scan.api;

import java.util.Objects;
import java.util.Optional;

public class StringSearchAndUploadSourceScanNodeView {
    private final Optional<StringSearchScanNodeView> stringSearchScanNodeView;

    private final Optional<UploadSourceView> uploadSourceView;

    /**
     * Either or both arguments may be null; two instances built from (null, null) are equal.
     */
    public StringSearchAndUploadSourceScanNodeView(final StringSearchScanNodeView licenseSearchScanNodeView, final UploadSourceView uploadSourceView) {
        this.stringSearchScanNodeView = Optional.<StringSearchScanNodeView> ofNullable(licenseSearchScanNodeView);
        this.uploadSourceView = Optional.<UploadSourceView> ofNullable(uploadSourceView);
    }

    public Optional<StringSearchScanNodeView> getStringSearchScanNodeView() {
        return stringSearchScanNodeView;
    }

    public Optional<UploadSourceView> getUploadSourceView() {
        return uploadSourceView;
    }

    @Override
    public int hashCode() {
        return Objects.hash(getStringSearchScanNodeView(), getUploadSourceView());
    }

    @Override
    public boolean equals(final Object obj) {
        // The identity check returns early. Otherwise both Optionals must match by content, and
        // any other type or null gives false.
        if (this == obj) {
            return true;
        }
        if (obj instanceof StringSearchAndUploadSourceScanNodeView) {
            final StringSearchAndUploadSourceScanNodeView other = (StringSearchAndUploadSourceScanNodeView) obj;
            return Objects.equals(this.getStringSearchScanNodeView(), other.getStringSearchScanNodeView()) && Objects.equals(this.getUploadSourceView(), other.getUploadSourceView());
        }
        return false;
    }
}
