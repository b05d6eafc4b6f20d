/*
 * Holds one kind of scan container view: plain, fingerprint or string search. Fingerprint and
 * string-search views may also carry an upload-source view. Each public constructor rejects a null
 * primary view with a NullPointerException carrying the given message, and leaves the other
 * primary slots empty. Callers tell which kind was built by checking which getter returns a
 * present Optional. No setters exist, so the slots are fixed once a constructor returns.
 */
package com.garnorio.scan.api;

import java.util.Objects;
import java.util.Optional;

public class ContainerViewContainer {

    /**
     * Every slot starts as Optional.empty() rather than null, so the getters for slots a
     * constructor skips still return an empty Optional.
     */
    private Optional<ScanContainerView> scanContainerView = Optional.empty();

    private Optional<FingerprintScanContainerView> fpScanContainerView = Optional.empty();

    private Optional<StringSearchScanContainerView> stringSearchScanContainerView = Optional.empty();

    private Optional<UploadSourceScanContainerView> uploadSourceContainerView = Optional.empty();

    /**
     * Leaves all four slots empty; being private, it can only be reached from inside this class.
     */
    private ContainerViewContainer() {

    }

    public ContainerViewContainer(ScanContainerView scanContainerView) {
        Objects.requireNonNull(scanContainerView, "ScanContainerView object cannot be null");
        this.scanContainerView = Optional.of(scanContainerView);
    }

    /**
     * The upload-source argument may be null and then becomes an empty Optional; only the
     * fingerprint view is required.
     */
    public ContainerViewContainer(FingerprintScanContainerView fpScanContainerView, UploadSourceScanContainerView uploadSourceContainerView) {
        Objects.requireNonNull(fpScanContainerView, "FingerprintScanContainerView object cannot be null");
        this.fpScanContainerView = Optional.of(fpScanContainerView);
        this.uploadSourceContainerView = Optional.ofNullable(uploadSourceContainerView);
    }

    /**
     * Same rule as the fingerprint constructor: the string-search view is required, the upload
     * source is optional.
     */
    public ContainerViewContainer(StringSearchScanContainerView stringSearchScanContainerView,
            UploadSourceScanContainerView uploadSourceContainerView) {
        Objects.requireNonNull(stringSearchScanContainerView, "StringSearchScanContainerView object cannot be null");
        this.stringSearchScanContainerView = Optional.of(stringSearchScanContainerView);
        this.uploadSourceContainerView = Optional.ofNullable(uploadSourceContainerView);
    }

    public Optional<ScanContainerView> getScanContainerView() {
        return scanContainerView;
    }

    public Optional<FingerprintScanContainerView> getFpScanContainerView() {
        return fpScanContainerView;
    }

    public Optional<StringSearchScanContainerView> getStringSearchScanContainerView() {
        return stringSearchScanContainerView;
    }

    public Optional<UploadSourceScanContainerView> getUploadSourceContainerView() {
        return uploadSourceContainerView;
    }

}
