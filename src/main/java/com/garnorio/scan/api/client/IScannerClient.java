/*
 * Declares the operations a client performs against a scan service. These are scan lifecycle calls
 * that exchange ScanView data, per-scan imports keyed by a UUID, source uploads, and reads of
 * license data and global settings. Lookups by id return Optional, so callers test for an empty
 * result.
 */
package com.garnorio.scan.api.client;

import com.garnorio.scan.api.FingerprintScanContainerView;
import com.garnorio.scan.api.GlobalSettingV1View;
import com.garnorio.scan.api.LicenseFamilyVslView;
import com.garnorio.scan.api.LicenseVslView;
import com.garnorio.scan.api.ScanCandidateView;
import com.garnorio.scan.api.ScanCandidatesParameter;
import com.garnorio.scan.api.ScanContainerView;
import com.garnorio.scan.api.ScanStatus;
import com.garnorio.scan.api.ScanSummaryView;
import com.garnorio.scan.api.ScanView;
import com.garnorio.scan.api.StringSearchScanContainerView;
import com.garnorio.scan.api.UploadFileStatus;
import com.garnorio.scan.api.UploadResultContainerView;
import com.garnorio.scan.api.UploadSourceContainerView;
import com.garnorio.scan.api.UploadSourceView;
import com.garnorio.scan.api.UploadedFileDataContainerView;
import com.telnovia.blackduck.common.api.Version;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nonnull;

public interface IScannerClient {

    ScanView create(ScanContainerView scanContainerView);

    /**
     * @return An Optional containing the ScanView if found
     */
    Optional<ScanView> get(UUID scanId);

    /**
     * Returns an Optional like get does, so callers must handle the empty case.
     */
    Optional<ScanSummaryView> getSummary(UUID scanId);

    Version getSignatureVersion();

    ScanView update(ScanContainerView scanContainerView);

    /**
     * Takes only the ScanStatus, with no separate scan id parameter.
     */
    ScanView updateScanStatus(ScanStatus scanStatus);

    Collection<ScanCandidateView> getScanCandidates(UUID scanId, ScanCandidatesParameter parameter);

    void importFingerprints(UUID scanId, FingerprintScanContainerView fingerprintScanContainerView);

    void updateFingerprints(UUID scanId, FingerprintScanContainerView fingerprintScanContainerView);

    void createProjectVersion(@Nonnull String projectSelectionString, @Nonnull String projectVersionSelectionString,
            @Nonnull String projectVersionSettings);

    /**
     * Sends one source per call and returns its UploadFileStatus, whereas uploadMultipleSource
     * sends a container of sha1 and content nodes and may return an empty Optional.
     */
    UploadFileStatus uploadSource(UploadSourceView uploadSourceView);

    Optional<UploadResultContainerView> uploadMultipleSource(UploadSourceContainerView uploadSourceContainerView);

    void updateUploadedFileData(@Nonnull UUID scanId, UploadedFileDataContainerView uploadedFileDatas);

    void importStringSearchMatches(UUID scanId, StringSearchScanContainerView stringSearchScanContainerView);

    void finishStringSearchScan(UUID scanId);

    List<LicenseVslView> getLicenseVsls();

    List<LicenseFamilyVslView> getLicenseFamilyVsls();

    GlobalSettingV1View getMaxSnippetFileSize();

}
