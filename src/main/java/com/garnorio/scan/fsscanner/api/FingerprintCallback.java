/*
 * Receives a completed fingerprint scan container for a scan id, plus any upload-source container
 * that should also be sent.
 */
package com.garnorio.scan.fsscanner.api;

import com.garnorio.scan.api.FingerprintScanContainerView;
import com.garnorio.scan.api.UploadSourceScanContainerView;

import java.util.Optional;
import java.util.UUID;

public interface FingerprintCallback {
    void onSuccess(UUID scanId, FingerprintScanContainerView scanContainerView, Optional<UploadSourceScanContainerView> uploadSourceScanContainerViewToUpload);
}
