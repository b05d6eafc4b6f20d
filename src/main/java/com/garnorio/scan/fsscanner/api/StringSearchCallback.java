/*
 * Receives a completed string-search container for a scan id, along with any upload-source data to
 * send. It also supplies the license and license-family lists that are paired for the search.
 */
package com.garnorio.scan.fsscanner.api;

import com.garnorio.scan.api.LicenseFamilyVslView;
import com.garnorio.scan.api.LicenseVslView;
import com.garnorio.scan.api.StringSearchScanContainerView;
import com.garnorio.scan.api.UploadSourceScanContainerView;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.apache.commons.lang3.tuple.Pair;

public interface StringSearchCallback {
    void onSuccess(UUID scanId, StringSearchScanContainerView scanContainerView, Optional<UploadSourceScanContainerView> uploadSourceScanContainerViewToUpload);
    Pair<List<LicenseVslView>,List<LicenseFamilyVslView>> getVsls();
}
