/*
 * Pairs an optional fingerprint scan node with an optional upload source. Either constructor
 * argument may be null; it is stored as an empty Optional, so neither getter returns null.
 */
package com.garnorio.scan.api;

import java.util.Optional;

public class FingerprintAndUploadSourceScanNodeView {

    private final Optional<FingerprintScanNodeView> fingerprintScanNodeView;

    private final Optional<UploadSourceView> uploadSourceView;

    public FingerprintAndUploadSourceScanNodeView(FingerprintScanNodeView fingerprintScanNodeView, UploadSourceView uploadSourceView) {
        this.fingerprintScanNodeView = Optional.ofNullable(fingerprintScanNodeView);
        this.uploadSourceView = Optional.ofNullable(uploadSourceView);
    }

    public Optional<FingerprintScanNodeView> getFingerprintScanNodeView() {
        return fingerprintScanNodeView;
    }

    public Optional<UploadSourceView> getUploadSourceView() {
        return uploadSourceView;
    }

}
