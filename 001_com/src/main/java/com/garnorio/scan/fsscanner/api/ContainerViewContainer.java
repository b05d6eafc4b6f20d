/*
 * Holds one kind of scan container view, chosen by which public constructor is used. Each
 * constructor requires its primary view to be non-null, and throws NullPointerException with a
 * message otherwise. The fingerprint and string-search constructors can also take an upload-source
 * view, which may be absent. Every other field stays an empty Optional. Callers find out which
 * kind they were given by checking which getter returns a present Optional.
 */
package com.garnorio.scan.fsscanner.api;

import com.garnorio.scan.tool.api.FingerprintScanContainerView;
import com.garnorio.scan.tool.api.ScanContainerView;
import com.garnorio.scan.tool.api.StringSearchScanContainerView;
import com.garnorio.scan.tool.api.UploadSourceScanContainerView;

import java.util.Objects;
import java.util.Optional;

public class ContainerViewContainer {
    /**
     * Each field starts as an empty Optional, so a view that no constructor set reads as absent
     * rather than null.
     */
    private Optional<ScanContainerView> scanContainerView = Optional.empty();
    private Optional<SigGenScanContainerView> sigGenScanContainerView = Optional.empty();

    private Optional<FingerprintScanContainerView> fpScanContainerView = Optional.empty();
    private Optional<StringSearchScanContainerView> stringSearchScanContainerView = Optional.empty();
    private Optional<UploadSourceScanContainerView> uploadSourceContainerView = Optional.empty();

    /**
     * Leaves every view empty. Because it is private, outside code can only build an instance that
     * has a primary view set.
     */
    private ContainerViewContainer() {
    }

    public ContainerViewContainer(ScanContainerView scanContainerView) {
        Objects.requireNonNull(scanContainerView, "ScanContainerView object cannot be null");
        this.scanContainerView = Optional.of(scanContainerView);
    }

    public ContainerViewContainer(SigGenScanContainerView sigGenScanContainerView) {
        Objects.requireNonNull(sigGenScanContainerView, "SigGenScanContainerView object cannot be null");
        this.sigGenScanContainerView = Optional.of(sigGenScanContainerView);
    }

    /**
     * The upload-source view is optional here: passing null stores an empty Optional instead of
     * failing.
     */
    public ContainerViewContainer(FingerprintScanContainerView fpScanContainerView, UploadSourceScanContainerView uploadSourceContainerView) {
        Objects.requireNonNull(fpScanContainerView, "FingerprintScanContainerView object cannot be null");
        this.fpScanContainerView = Optional.of(fpScanContainerView);
        this.uploadSourceContainerView = Optional.ofNullable(uploadSourceContainerView);
    }

    /**
     * Handled the same way as the fingerprint constructor: the string-search view is required and
     * the upload-source view may be null.
     */
    public ContainerViewContainer(StringSearchScanContainerView stringSearchScanContainerView, UploadSourceScanContainerView uploadSourceContainerView) {
        Objects.requireNonNull(stringSearchScanContainerView, "StringSearchScanContainerView object cannot be null");
        this.stringSearchScanContainerView = Optional.of(stringSearchScanContainerView);
        this.uploadSourceContainerView = Optional.ofNullable(uploadSourceContainerView);
    }

    public Optional<ScanContainerView> getScanContainerView() {
        return scanContainerView;
    }

    public Optional<SigGenScanContainerView> getSigGenScanContainerView() {
        return sigGenScanContainerView;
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
