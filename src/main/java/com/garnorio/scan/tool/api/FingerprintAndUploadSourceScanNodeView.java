/*
 * Pairs an optional fingerprint node with an optional upload source. Either argument may be null
 * and is then held as an empty Optional, so neither getter ever returns null.
 */
package com.garnorio.scan.tool.api;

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
