/*
 * Wraps another IScannerClient so that most calls first log in with the stored username and
 * password through the IAuthApi, and only then go to the wrapped client. If authenticate returns
 * false, a ScanCliException is thrown and the wrapped client is not called. getSignatureVersion
 * and getSummary go straight to the wrapped client without this check. No login result is kept
 * between calls, so every guarded call authenticates again.
 */
package com.garnorio.scan.cli.scanner.impl;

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
import com.garnorio.scan.api.client.IScannerClient;
import com.garnorio.scan.cli.authentication.api.IAuthApi;
import com.garnorio.scan.cli.exception.ScanCliException;
import com.telnovia.blackduck.common.api.Version;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthenticatedScannerApi implements IScannerClient {
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Stores the wrapped client, the authentication service and the credentials. None of them is
     * checked for null. The credentials are held for the object's whole life because every guarded
     * method sends them to authApi again.
     */
    public AuthenticatedScannerApi(IScannerClient scannerApi, IAuthApi authApi, String username, String password) {
        this.scannerApi = scannerApi;
        this.authApi = authApi;
        this.username = username;
        this.password = password;
    }

    @Override
    public ScanView create(ScanContainerView scanContainer) {
        final String methodDesc = "create(ScanContainer)";
        // Authentication must come before the delegated call, so that a failed login throws before
        // any scan data reaches the wrapped client.
        ensureAuthenticated(methodDesc, scanContainer);

        return scannerApi.create(scanContainer);
    }

    @Override
    public Version getSignatureVersion() {
        // Passes straight through with no authentication check.
        return scannerApi.getSignatureVersion();
    }

    @Override
    public ScanView update(ScanContainerView scanContainer) {
        final String methodDesc = "update(ScanContainer)";
        ensureAuthenticated(methodDesc, scanContainer);

        return scannerApi.update(scanContainer);
    }

    @Override
    public ScanView updateScanStatus(ScanStatus scanStatus) {
        final String methodDesc = "updateScanStatus(scanStatus)";
        ensureAuthenticated(methodDesc, scanStatus);
        return scannerApi.updateScanStatus(scanStatus);
    }

    /**
     * This is the shared guard that every authenticated method calls first. It asks
     * authApi.authenticate with the stored credentials each time it runs. A false result is logged
     * and turned into ScanCliException.authorizationFailure carrying the username, which stops the
     * caller before it delegates. The methodDesc string only labels the debug log lines; it has no
     * effect on the check.
     */
    private void ensureAuthenticated(final String methodDesc, Object context) {
        logger.debug("{}...", methodDesc, context);
        if (!authApi.authenticate(username, password)) {
            logger.debug("{} - failed AUTH...", methodDesc, context);
            throw ScanCliException.authorizationFailure(username);
        }
        logger.debug("{} - AUTH OK...", methodDesc, context);
    }

    @Override
    public Optional<ScanView> get(UUID scanId) {
        // No request object exists here, so null is passed as the logging context.
        ensureAuthenticated("get(scanId)", null);
        return scannerApi.get(scanId);
    }

    @Override
    public Optional<ScanSummaryView> getSummary(UUID scanId) {
        // Passes straight through with no authentication check, unlike get(scanId) above.
        return scannerApi.getSummary(scanId);
    }

    @Override
    public Collection<ScanCandidateView> getScanCandidates(final UUID scanId, ScanCandidatesParameter scanCandidatesParameter) {
        ensureAuthenticated("getScanCandidates(scanId, scanCandidatesParameter)", null);
        return scannerApi.getScanCandidates(scanId, scanCandidatesParameter);
    }

    @Override
    public void importFingerprints(UUID scanId, FingerprintScanContainerView fpScanContainerView){
        ensureAuthenticated("importFingerprints(FingerprintScanContainerView)", fpScanContainerView);
        // The wrapped client is reached only after ensureAuthenticated has returned without
        // throwing.
        scannerApi.importFingerprints(scanId, fpScanContainerView);
    }

    @Override
    public void updateFingerprints(UUID scanId, FingerprintScanContainerView fpScanContainerView){
        ensureAuthenticated("updateFingerprints(FingerprintScanContainerView)", fpScanContainerView);
        scannerApi.updateFingerprints(scanId, fpScanContainerView);
    }

    @Override
    public void createProjectVersion(String projectName, String projectVersionName, String cloneFromVersionName){
        ensureAuthenticated("createProjectVersion(projectName,projectVersionName,cloneFromVersionName)", null);
        scannerApi.createProjectVersion(projectName, projectVersionName, cloneFromVersionName);
    }

    @Override
    public UploadFileStatus uploadSource(final UploadSourceView uploadSourceView){
        ensureAuthenticated("uploadSource", null);
        return scannerApi.uploadSource(uploadSourceView);
    }

    @Override
    public Optional<UploadResultContainerView> uploadMultipleSource(final UploadSourceContainerView uploadSourceContainerView){
        ensureAuthenticated("uploadMultipleSource", null);
        return scannerApi.uploadMultipleSource(uploadSourceContainerView);
    }

    @Override
    public void updateUploadedFileData(final UUID scanId, final UploadedFileDataContainerView uploadedFileDataContainer){
        ensureAuthenticated("updateUploadedFileData", null);
        scannerApi.updateUploadedFileData(scanId, uploadedFileDataContainer);
    }

    @Override
    public void importStringSearchMatches(final UUID scanId,StringSearchScanContainerView scanContainerView){
        ensureAuthenticated("importStringSearchMatches", null);
        scannerApi.importStringSearchMatches(scanId, scanContainerView);
    }

    @Override
    public void finishStringSearchScan(final UUID scanId){
        // The guard runs before the scan is finished, so a failed login leaves the string-search
        // scan unfinished.
        ensureAuthenticated("updateScanData", null);
        scannerApi.finishStringSearchScan(scanId);
    }

    @Override
    public List<LicenseVslView> getLicenseVsls() {
        ensureAuthenticated("getLicenseVsls", null);
        return scannerApi.getLicenseVsls();
    }

    @Override
    public List<LicenseFamilyVslView> getLicenseFamilyVsls() {
        ensureAuthenticated("getLicenseFamilyVsls", null);
        return scannerApi.getLicenseFamilyVsls();
    }

    @Override
    public GlobalSettingV1View getMaxSnippetFileSize() {
        ensureAuthenticated("getMaxSnippetFileSize", null);
        return scannerApi.getMaxSnippetFileSize();
    }

    /**
     * These fields are final and set only in the constructor, so one wrapper always talks to the
     * same client, auth service and account.
     */
    private final IScannerClient scannerApi;
    private final IAuthApi authApi;
    private final String username;
    private final String password;
}
