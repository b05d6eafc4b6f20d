/*
 * Sends scan, fingerprint, string-search, source-upload, project-version and settings requests to
 * one scan service over HTTP. The constructor builds one RestResourceClient per endpoint from the
 * scheme, host, port, an adjusted context path and a path constant, and all of them share one
 * RestOperations. Most methods pick a client, add a gzip Content-Encoding header when the payload
 * has nodes, and return that client's result. createProjectVersion instead chains several lookups,
 * following links taken from earlier responses. The upload methods catch every exception and
 * report failure as a status value, an empty Optional or only a debug log.
 */
package com.garnorio.scan.api.client;

import com.garnorio.common.value.HID;
import com.garnorio.core.api.client.RestResourceClient;
import com.garnorio.core.app.api.ResourceLink;
import com.garnorio.core.app.api.ResourceMetadata;
import com.garnorio.core.json.ListHolder;
import com.garnorio.core.page.Page;
import com.garnorio.core.page.ResourcePage;
import com.garnorio.scan.api.FingerprintScanContainerView;
import com.garnorio.scan.api.GlobalSettingV1View;
import com.garnorio.scan.api.LicenseFamilyVslView;
import com.garnorio.scan.api.LicenseVslView;
import com.garnorio.scan.api.ProjectVersionRequest;
import com.garnorio.scan.api.ProjectVersionView;
import com.garnorio.scan.api.ProjectView;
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
import com.garnorio.scan.tool.api.util.ContextPathUtil;
import com.telnovia.blackduck.common.api.Version;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.web.client.RestOperations;

public class ScannerRestClient implements IScannerClient {
    private static final Logger logger = LoggerFactory.getLogger(ScannerRestClient.class);

    private static final String SCAN_SERVICE_PATH = "/api/v1/scans";

    private static final String SCAN_SUMMARY_SERVICE_PATH = "/api/scan-summaries";

    private static final String SCAN_STATUS_SERVICE_PATH = "/api/v1/scanstatus";

    private static final String SCAN_SIGNATURE_VERSION_PATH = "/api/v1/scans/signatureVersion";

    /**
     * Used as the relative path only by the three clients that read or update one scan by id.
     * Every other client gets null here and carries its placeholders in its base path instead.
     */
    private static final String SINGLE_SCAN_RELATIVE_PATH = "{scanId}";

    /**
     * The placeholders come in this order, and getScanCandidates passes its arguments in the same
     * order: scan id, parameter, limit, offset.
     */
    private static final String SCAN_CANDIDATES_PATH = "/api/internal/scans/{scanId}/scan-candidates?scanCandidatesParam={scanCandidatesParam}&limit={limit}&offset={offset}";

    private static final String FINGERPRINT_IMPORT_PATH = "/api/fp-import/scans/{scanId}";

    /**
     * The name filter alone is not relied on: createProjectVersion still checks each returned
     * project for an exact, case-insensitive name match.
     */
    private static final String FIND_PROJECT_PATH = "/api/projects?q=name:{projname}&limit={limit}&offset={offset}";

    private static final String UPLOAD_SOURCE_PATH = "/api/scan-sources/{sha1}";

    private static final String UPLOADED_FILE_DATA_PATH = "/api/internal/scans/{scanId}/uploaded-file-data";

    private static final String UPLOAD_MULTIPLE_SOURCE_PATH = "/api/bulk-sources";

    /**
     * Holds no path of its own. createProjectVersion appends it to the versions link found on a
     * project at run time.
     */
    private static final String PROJECT_VERSION_PARAMETERS = "?q=versionName:{versionname}&limit={limit}&offset={offset}";

    private static final String IMPORT_STRING_SEARCH_PATH = "/api/internal/scans/{scanId}/string-search-matches";

    private static final String FINISH_STRING_SEARCH_SCAN_PATH = "/api/internal/scans/{scanId}/string-search";

    private static final String LICENSE_VSL_PATH = "/api/internal/license-vsls";

    private static final String LICENSE_FAMILY_VSL_PATH = "/api/internal/license-family-vsls";

    private static final String MAX_SNIPPET_SIZE_GLOBAL_SETTING = "/api/v1/global-settings/{settingName}";

    /**
     * Filled into the {settingName} placeholder of the global-setting path by
     * getMaxSnippetFileSize.
     */
    private static final String SNIPPET_GLOBAL_SETTING_NAME = "maxSnippetFileSize";

    private final RestResourceClient<ScanView> scanClient;

    private final RestResourceClient<ScanSummaryView> scanSummaryClient;

    private final RestResourceClient<ScanView> scanStatusClient;

    private final RestResourceClient<Version> scannerSignatureVersionClient;

    private final RestResourceClient<ScanCandidateView> scanCandidatesClient;

    private final RestResourceClient<Void> fingerprintsImportClient;

    private final RestResourceClient<ProjectView> findProjectClient;

    private final RestResourceClient<Void> uploadSourceClient;

    private final RestResourceClient<UploadResultContainerView> uploadMultipleSourceClient;

    private final RestResourceClient<Void> uploadedFileDataClient;

    private final RestResourceClient<Void> importStringSearchClient;

    private final RestResourceClient<Void> finishStringSearchScanClient;

    private final RestResourceClient<LicenseVslView> licenseVslClient;

    private final RestResourceClient<LicenseFamilyVslView> licenseFamilyVslClient;

    private final RestResourceClient<GlobalSettingV1View> globalSettingClient;

    /**
     * Kept because createProjectVersion builds extra clients at call time from URLs found in
     * responses, and those clients need the same RestOperations.
     */
    private final RestOperations restTemplate;

    public ScannerRestClient(String scheme, String serviceHost, int servicePort, RestOperations restTemplate) {
        // Passing a null context lets ContextPathUtil decide the prefix, the same way as for any
        // other context value.
        this(scheme, serviceHost, servicePort, null, restTemplate);
    }

    public ScannerRestClient(String scheme, String serviceHost, int servicePort, String context, RestOperations restTemplate) {
        this.restTemplate = restTemplate;

        // Worked out once here and put in front of every path constant below, so all endpoints
        // share the same prefix.
        String contextPath = ContextPathUtil.fixUpContextPath(context);

        scanClient = new RestResourceClient<>(scheme, serviceHost, servicePort, contextPath + SCAN_SERVICE_PATH, SINGLE_SCAN_RELATIVE_PATH,
                restTemplate, ScanView.class);

        scanSummaryClient = new RestResourceClient<>(scheme, serviceHost, servicePort, contextPath + SCAN_SUMMARY_SERVICE_PATH,
                SINGLE_SCAN_RELATIVE_PATH, restTemplate, ScanSummaryView.class);

        scanStatusClient = new RestResourceClient<>(scheme, serviceHost, servicePort, contextPath + SCAN_STATUS_SERVICE_PATH,
                SINGLE_SCAN_RELATIVE_PATH, restTemplate, ScanView.class);

        // Has no relative path because only getSingle with no id is ever called on it.
        scannerSignatureVersionClient = new RestResourceClient<>(scheme, serviceHost, servicePort, contextPath + SCAN_SIGNATURE_VERSION_PATH,
                null, restTemplate, Version.class);

        scanCandidatesClient = new RestResourceClient<>(scheme, serviceHost, servicePort, contextPath + SCAN_CANDIDATES_PATH, null,
                restTemplate, ScanCandidateView.class);

        fingerprintsImportClient = new RestResourceClient<>(scheme, serviceHost, servicePort, contextPath + FINGERPRINT_IMPORT_PATH, null,
                restTemplate, Void.class);

        findProjectClient = new RestResourceClient<>(scheme, serviceHost, servicePort, contextPath + FIND_PROJECT_PATH, null, restTemplate,
                ProjectView.class);

        uploadSourceClient = new RestResourceClient<>(scheme, serviceHost, servicePort, contextPath + UPLOAD_SOURCE_PATH, null, restTemplate,
                Void.class);

        uploadMultipleSourceClient = new RestResourceClient<>(scheme, serviceHost, servicePort, contextPath + UPLOAD_MULTIPLE_SOURCE_PATH, null,
                restTemplate, UploadResultContainerView.class);

        uploadedFileDataClient = new RestResourceClient<>(scheme, serviceHost, servicePort, contextPath + UPLOADED_FILE_DATA_PATH, null,
                restTemplate, Void.class);

        importStringSearchClient = new RestResourceClient<>(scheme, serviceHost, servicePort, contextPath + IMPORT_STRING_SEARCH_PATH, null,
                restTemplate, Void.class);

        finishStringSearchScanClient = new RestResourceClient<>(scheme, serviceHost, servicePort, contextPath + FINISH_STRING_SEARCH_SCAN_PATH,
                null, restTemplate, Void.class);

        licenseVslClient = new RestResourceClient<>(scheme, serviceHost, servicePort, contextPath + LICENSE_VSL_PATH, null, restTemplate,
                LicenseVslView.class);

        licenseFamilyVslClient = new RestResourceClient<>(scheme, serviceHost, servicePort, contextPath + LICENSE_FAMILY_VSL_PATH, null,
                restTemplate, LicenseFamilyVslView.class);

        globalSettingClient = new RestResourceClient<>(scheme, serviceHost, servicePort, contextPath + MAX_SNIPPET_SIZE_GLOBAL_SETTING, null,
                restTemplate, GlobalSettingV1View.class);
    }

    /**
     * Sets the gzip Content-Encoding header only when the scan node list is present and not empty.
     * A null or empty list is posted with no extra header.
     */
    @Override
    public ScanView create(ScanContainerView scanContainer) {
        HttpHeaders headers = new HttpHeaders();
        if (scanContainer.getScanNodeList() != null && !scanContainer.getScanNodeList().isEmpty()) {
            headers.set(HttpHeaders.CONTENT_ENCODING, "gzip");
        }
        return scanClient.post(null, scanContainer, headers);
    }

    @Override
    public Optional<ScanView> get(UUID scanId) {
        // The scan id is the id argument for the {scanId} relative path, so the GET targets the
        // scans base path followed by that id.
        Optional<ScanView> result = scanClient.getOptional(null, scanId);
        return result;
    }

    @Override
    public Optional<ScanSummaryView> getSummary(UUID scanId) {
        Optional<ScanSummaryView> result = scanSummaryClient.getOptional(null, scanId);
        return result;
    }

    /**
     * Reads a single Version object from the signature-version path, with no id and no parameters.
     */
    @Override
    public Version getSignatureVersion() {
        return scannerSignatureVersionClient.getSingle(null);
    }

    @Override
    public ScanView update(ScanContainerView scanContainer) {
        HttpHeaders headers = new HttpHeaders();
        if (scanContainer.getScanNodeList() != null && !scanContainer.getScanNodeList().isEmpty()) {
            headers.set(HttpHeaders.CONTENT_ENCODING, "gzip");
        }
        // Same header rule as create. The target scan comes from the container's own scan id, not
        // from a separate argument.
        return scanClient.putSingle(null, scanContainer, headers, scanContainer.getScanId());
    }

    @Override
    public ScanView updateScanStatus(ScanStatus scanStatus) {
        // The status object supplies both the request body and the scan id. No header is added
        // here, whatever the content.
        return scanStatusClient.putSingle(null, scanStatus, scanStatus.getId());
    }

    @Override
    public Collection<ScanCandidateView> getScanCandidates(UUID scanId, ScanCandidatesParameter scanCandidatesParameter) {
        // A limit of Integer.MAX_VALUE with offset 0 asks for every candidate in one page. Only
        // the items are returned, and the other page data is dropped.
        Page<ScanCandidateView> page = scanCandidatesClient.getPage(null, scanId, scanCandidatesParameter, Integer.MAX_VALUE, 0);
        return page.getItems();
    }

    @Override
    public void importFingerprints(UUID scanId, FingerprintScanContainerView fpScanContainerView) {
        HttpHeaders headers = new HttpHeaders();
        if (fpScanContainerView.getFingerprintScanNodeList() != null && !fpScanContainerView.getFingerprintScanNodeList().isEmpty()) {
            headers.set(HttpHeaders.CONTENT_ENCODING, "gzip");
        }
        // Posts to the fingerprint-import path with scanId filling {scanId}. The gzip header
        // depends on the fingerprint node list, not on the scan node list.
        fingerprintsImportClient.post(null, fpScanContainerView, headers, scanId);
    }

    @Override
    public void updateFingerprints(UUID scanId, FingerprintScanContainerView fpScanContainerView) {
        HttpHeaders headers = new HttpHeaders();
        if (fpScanContainerView.getFingerprintScanNodeList() != null && !fpScanContainerView.getFingerprintScanNodeList().isEmpty()) {
            headers.set(HttpHeaders.CONTENT_ENCODING, "gzip");
        }
        // Same endpoint and header rule as importFingerprints, but it uses PUT instead of POST.
        fingerprintsImportClient.putSingle(null, fpScanContainerView, headers, scanId);
    }

    /**
     * Clones cloneFromVersionName into a new version projectVersionName under projectName. Steps:
     * find the project, follow its "versions" link, find the source version and take its href,
     * check that the target name is not taken, then POST a request. Each failed step logs an error
     * and returns without throwing, so the caller cannot tell success from a skipped clone.
     */
    @Override
    public void createProjectVersion(String projectName, String projectVersionName, String cloneFromVersionName) {
        ResourcePage<ProjectView> projects = findProjectClient.getResourcePage(null, projectName, Integer.MAX_VALUE, 0);

        ProjectView projectView = null;
        for (final ProjectView pv : projects.getItems()) {
            // The first case-insensitive exact match wins. For example, searching "Alpha" accepts
            // a project named "alpha" but not "Alpha2", even if the server returned both.
            if (pv.getName().compareToIgnoreCase(projectName) == 0) {
                projectView = pv;
                break;
            }
        }

        if (projectView == null) {
            logger.error("Project " + projectName + " does not exist therefore cloning will not take place.");
            return;
        }

        // A missing metadata object or link list becomes an empty list. The lookup then finds no
        // link and ends in the error branch below instead of throwing.
        Collection<ResourceLink> links = Optional.ofNullable(projectView.getResourceMetadata())
                .map(ResourceMetadata::getLinks)
                .orElse(Collections.emptyList());
        String projectVersionUrl = links.stream()
                .filter(input -> Objects.equals("versions", input.getRel()))
                .map(ResourceLink::getHref)
                .findFirst().orElse(null);
        if (projectVersionUrl == null) {
            logger.error("Cannot find versions link for project " + projectName);
            return;
        }

        // Built per call from the discovered URL, so this request does not go through the scheme,
        // host, port or context given to the constructor.
        RestResourceClient<ProjectVersionView> findProjectVersionClient = new RestResourceClient<>(projectVersionUrl + PROJECT_VERSION_PARAMETERS,
                null, restTemplate, ProjectVersionView.class);
        ResourcePage<ProjectVersionView> versions = findProjectVersionClient.getResourcePage(null, cloneFromVersionName, Integer.MAX_VALUE, 0);

        ProjectVersionView projectVersionView = null;
        for (final ProjectVersionView pvv : versions.getItems()) {
            if (pvv.getVersionName().compareToIgnoreCase(cloneFromVersionName) == 0) {
                projectVersionView = pvv;
                break;
            }
        }

        if (projectVersionView == null) {
            logger.error("The version (" + cloneFromVersionName + ") to clone from does not exist.");
            return;
        }
        if (projectVersionView.getResourceMetadata() == null) {
            logger.error("Cannot find metadata for project version " + cloneFromVersionName);
            return;
        }
        // This href goes into the request as the source version to clone from.
        String cloneFromVersionUrl = projectVersionView.getResourceMetadata().getHref();

        boolean alreadyExists = false;
        // Reuses the same version-query client, this time with the target name, to find out
        // whether that version already exists.
        versions = findProjectVersionClient.getResourcePage(null, projectVersionName, Integer.MAX_VALUE, 0);
        for (final ProjectVersionView pvv : versions.getItems()) {
            if (pvv.getVersionName().compareToIgnoreCase(projectVersionName) == 0) {
                alreadyExists = true;
                break;
            }
        }
        if (!alreadyExists) {
            // The new version gets the target name, two fixed strings, and the source version's
            // href.
            ProjectVersionRequest request = new ProjectVersionRequest(projectVersionName, "DEVELOPMENT", "EXTERNAL", cloneFromVersionUrl);
            RestResourceClient<ProjectVersionRequest> createProjectVersionClient = new RestResourceClient<>(projectVersionUrl, null, restTemplate,
                    ProjectVersionRequest.class);
            // The POST goes to the project's versions link itself, without the query parameters
            // used for the searches.
            createProjectVersionClient.post(null, request);
        } else {
            logger.error("Version " + projectVersionName + " exists therefore cloning will not taken place.");
        }
    }

    @Override
    public UploadFileStatus uploadSource(UploadSourceView uploadSourceView) {
        try {
            // PUTs the raw bytes to the scan-sources path, with the SHA-1 filling {sha1}. Any
            // exception is logged at debug level and turned into FILE_UPLOAD_FAIL instead of being
            // thrown.
            uploadSourceClient.put(null, uploadSourceView.getBytes(), uploadSourceView.getSha1());
        } catch (Exception e) {
            logger.debug("Upload source file {} failed {}", HID.from(uploadSourceView.getUri()).getName(), e);
            return UploadFileStatus.FILE_UPLOAD_FAIL;
        }
        return UploadFileStatus.FILE_UPLOAD_SUCCESS;
    }

    @Override
    public Optional<UploadResultContainerView> uploadMultipleSource(UploadSourceContainerView uploadSourceContainerView) {
        UploadResultContainerView result = null;
        try {
            // Any exception gives an empty Optional. UploadApi reads that as a failed chunk and
            // records none of its files.
            result = uploadMultipleSourceClient.putSingle(null, uploadSourceContainerView);
        } catch (Exception e) {
            logger.debug("Upload for multiple source files failed ", e);
            return Optional.empty();
        }
        return Optional.of(result);
    }

    @Override
    public void updateUploadedFileData(UUID scanId, UploadedFileDataContainerView uploadedFileDataContainer) {
        try {
            // A failure is only logged at debug level and is not rethrown, so callers go on as if
            // the update worked.
            uploadedFileDataClient.put(null, uploadedFileDataContainer, scanId);
        } catch (Exception e) {
            logger.debug("updateUploadedFileData failed " + e);
        }
    }

    @Override
    public void importStringSearchMatches(UUID scanId, StringSearchScanContainerView scanContainerView) {
        HttpHeaders headers = new HttpHeaders();
        // Same gzip rule as the other imports, here based on the container's node list.
        if (scanContainerView.getNodes() != null && !scanContainerView.getNodes().isEmpty()) {
            headers.set(HttpHeaders.CONTENT_ENCODING, "gzip");
        }
        importStringSearchClient.post(null, scanContainerView, headers, scanId);
    }

    @Override
    public void finishStringSearchScan(UUID scanId) {
        HttpHeaders headers = new HttpHeaders();
        // Sends an empty header set with no body. Only the scan id in the path tells the server
        // which scan to finish.
        finishStringSearchScanClient.putSingle(null, headers, scanId);
    }

    @Override
    public List<LicenseVslView> getLicenseVsls() {
        // The license list comes back whole in a ListHolder, with no paging, and only its items
        // are returned.
        ListHolder<LicenseVslView> listHolder = licenseVslClient.getListHolder(null);
        return listHolder.getItems();
    }

    @Override
    public List<LicenseFamilyVslView> getLicenseFamilyVsls() {
        // Works like getLicenseVsls, but against the license-family endpoint.
        ListHolder<LicenseFamilyVslView> listHolder = licenseFamilyVslClient.getListHolder(null);
        return listHolder.getItems();
    }

    @Override
    public GlobalSettingV1View getMaxSnippetFileSize() {
        // The constant setting name fills the {settingName} placeholder, so this always reads the
        // same setting.
        return globalSettingClient.getSingle(null, SNIPPET_GLOBAL_SETTING_NAME);
    }
}
