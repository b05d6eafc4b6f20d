/*
 * Client for a scan server's REST API: it creates and updates scans, uploads fingerprints,
 * sources, chunked scan documents and string-search matches, looks up scan summaries, and clones
 * project versions. Every endpoint is built by appending a path to one base URL fixed at
 * construction, and all HTTP work goes through the shared RestResourceClient. Read calls and the
 * intelligent-persistence scan calls run inside the shared RetryTemplate, so a failed attempt
 * re-runs the whole callback, including any lookups it makes. Paged searches go through findItem
 * or findAll, which request pages of PAGE_LIMIT items until a match is found or the total count is
 * reached. For chunked uploads the scan is created first to get its UUID, and that UUID is then
 * passed to the matching upload method.
 */
package com.garnorio.scan.tool.api.client;

import com.garnorio.common.value.HID;
import com.garnorio.scan.tool.api.AnalysisSettingsView;
import com.garnorio.scan.tool.api.BlackDuckVersionView;
import com.garnorio.scan.tool.api.CodeLocationView;
import com.garnorio.scan.tool.api.FingerprintScanContainerView;
import com.garnorio.scan.tool.api.LicenseFamilyVslView;
import com.garnorio.scan.tool.api.LicenseVslView;
import com.garnorio.scan.tool.api.LinkView;
import com.garnorio.scan.tool.api.MetaDataView;
import com.garnorio.scan.tool.api.Page;
import com.garnorio.scan.tool.api.ProjectVersionRequest;
import com.garnorio.scan.tool.api.ProjectVersionView;
import com.garnorio.scan.tool.api.ProjectView;
import com.garnorio.scan.tool.api.ScanCandidateView;
import com.garnorio.scan.tool.api.ScanCandidatesParameter;
import com.garnorio.scan.tool.api.ScanContainerView;
import com.garnorio.scan.tool.api.ScanStatus;
import com.garnorio.scan.tool.api.ScanSummaryView;
import com.garnorio.scan.tool.api.ScanType;
import com.garnorio.scan.tool.api.ScanView;
import com.garnorio.scan.tool.api.StringSearchScanContainerView;
import com.garnorio.scan.tool.api.UploadFileStatus;
import com.garnorio.scan.tool.api.UploadResultContainerView;
import com.garnorio.scan.tool.api.UploadSourceContainerView;
import com.garnorio.scan.tool.api.UploadSourceView;
import com.garnorio.scan.tool.api.UploadedFileDataContainerView;
import com.garnorio.scan.tool.api.retry.ScannerRetryTemplateUtil;
import com.telnovia.blackduck.common.api.Version;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.retry.support.RetryTemplate;
import org.springframework.web.client.RestOperations;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Both findItem and findAll use the same fixed page size and take the total item count from the
 * first page only.
 */
public class ScannerRestClient implements IScannerClient {
    private static final Logger logger = LoggerFactory.getLogger(ScannerRestClient.class);

    /**
     * Page size sent as the limit for every paged request made by findItem and findAll. It is also
     * the step by which the offset advances.
     */
    private static final int PAGE_LIMIT = 1000;
    /**
     * These three header names are used only by developerScanUpload;
     * intelligentPersistenceScanUpload writes the same header names as literals.
     */
    private static final String X_BD_MODE = "X-BD-MODE";
    private static final String X_BD_RAPID_MODE = "X-BD-RAPID-SCAN-MODE";
    private static final String X_BD_DOCUMENT_COUNT = "X-BD-DOCUMENT-COUNT";
    /**
     * URI templates appended to endpoint paths. Their placeholders are filled, in order, by the
     * trailing arguments passed to getPage, so the argument order at each call site must follow
     * the placeholder order here.
     */
    private static final String CODE_LOCATION_PARAMETERS = "?q=name:{name}&limit={limit}&offset={offset}&includeErrors=true";
    private static final String SCAN_SUMMARY_PARAMETERS = "?offset={offset}&limit={limit}&sort=updatedAt:DESC";
    private static final String PROJECT_VERSION_PARAMETERS = "?q=versionName:{versionname}&limit={limit}&offset={offset}";
    private static final String FIND_PROJECT_PARAMETERS = "?q=name:{projname}&limit={limit}&offset={offset}";
    private static final String SCAN_CANDIDATES_PARAMETERS = "?scanCandidatesParam={scanCandidatesParam}&limit={limit}&offset={offset}";

    /**
     * The one transport that every request passes through; the retry template wraps calls to it
     * where retries are wanted.
     */
    private final RestResourceClient scaRestClient;
    private final RetryTemplate retryTemplate;
    private final String baseUrl;

    /**
     * The base URL has only scheme, host and port and no path, so each getHref call must pass a
     * path that begins with a slash.
     */
    public ScannerRestClient(String scheme, String serviceHost, int servicePort, RestOperations restTemplate) {
        baseUrl = UriComponentsBuilder.newInstance().scheme(scheme).host(serviceHost).port(servicePort).build().toUriString();
        scaRestClient = new RestResourceClient(restTemplate);
        retryTemplate = ScannerRetryTemplateUtil.createRetryTemplate();
    }

    @Override
    public ScanView create(ScanContainerView scanContainer) {
        Map<String, String> headers = new HashMap<>();
        if (scanContainer.getScanNodeList() != null && !scanContainer.getScanNodeList().isEmpty()) {
            headers.put("Content-Encoding", "gzip");
        }
        return scaRestClient.post(getHref("/api/v1/scans"), "application/vnd.garnorio.internal-cli-1+json", "application/vnd.garnorio.internal-cli-1",
                scanContainer, ScanView.class, headers).orElseThrow(() -> new IllegalStateException("Failure to post scan data"));
    }

    @Override
    public Optional<ScanSummaryView> getSummary(UUID scanId) {
        return retryTemplate.execute(context -> {
            Optional<ScanSummaryView> result = scaRestClient.getOptional(getHref("/api/scan-summaries/{scanId}"),
                    "application/vnd.garnorio.scan-6+json", ScanSummaryView.class, scanId);
            return result;
        });
    }

    @Override
    public Optional<ScanSummaryView> getLatestScanSummary(String codeLocationName) {
        return retryTemplate.execute(context -> {
            Optional<String> scansUrl = findScansUrl(codeLocationName);
            if (scansUrl.isEmpty()) {
                return Optional.empty();
            }
            Page<ScanSummaryView> scanSummaries = scaRestClient.getPage(scansUrl.get() + SCAN_SUMMARY_PARAMETERS, "application/vnd.garnorio.scan-6+json",
                    ScanSummaryView.class, 0, 1);
            if (scanSummaries.getItems().isEmpty()) {
                logger.error("Cannot find scan summaries for code location " + codeLocationName + ". The link used is: " + scansUrl.get());
                return Optional.empty();
            } else {
                return Optional.of(scanSummaries.getItems().get(0));
            }
        });
    }

    @Override
    public Optional<ScanSummaryView> getLatestSignatureScanSummary(String codeLocationName) {
        return retryTemplate.execute(context -> {
            Optional<String> scansUrl = findScansUrl(codeLocationName);
            if (scansUrl.isEmpty()) {
                return Optional.empty();
            }
            return findItem((limit, offset) -> scaRestClient.getPage(scansUrl.get() + SCAN_SUMMARY_PARAMETERS, "application/vnd.garnorio.scan-6+json",
                    ScanSummaryView.class, offset, limit), scans -> {
                        // This assumes getScanType never returns null, because equals is called on
                        // it directly.
                        return scans.stream().filter((s) -> s.getScanType().equals(ScanType.FS) || s.getScanType().equals(ScanType.SIGNATURE)).findFirst();
                    });
        });
    }

    @Override
    public Version getSignatureVersion() {
        return retryTemplate.execute(context -> {
            return scaRestClient.get(getHref("/api/v1/scans/signatureVersion"), "application/vnd.blackducksoftare.scansignature-1+json", Version.class);
        });
    }

    @Override
    public ScanView update(ScanContainerView scanContainer) {
        Map<String, String> headers = new HashMap<>();
        if (scanContainer.getScanNodeList() != null && !scanContainer.getScanNodeList().isEmpty()) {
            headers.put("Content-Encoding", "gzip");
        }
        return scaRestClient.put(getHref("/api/v1/scans/{scanId}"), "application/vnd.garnorio.internal-cli-1+json",
                "application/vnd.garnorio.internal-cli-1", scanContainer, ScanView.class,
                headers, scanContainer.getScanId()).orElseThrow(() -> new IllegalStateException("Error uploading scan data"));
    }

    @Override
    public ScanView updateScanStatus(ScanStatus scanStatus) {
        return scaRestClient.put(getHref("/api/v1/scanstatus/{scanId}"), "application/vnd.blackducksoftare.scanstatus-1+json", "application/vnd.blackducksoftare.scanstatus-1+json", scanStatus,
                ScanView.class, Collections.emptyMap(), scanStatus.getId()).orElseThrow(() -> new IllegalStateException("Unable to update scan state"));
    }

    @Override
    public Page<ScanCandidateView> getScanCandidates(UUID scanId, ScanCandidatesParameter scanCandidatesParameter, int limit, int offset) {
        String href = getHref("/api/internal/scans/{scanId}/scan-candidates" + SCAN_CANDIDATES_PARAMETERS);
        return scaRestClient.getPage(href, "application/json", ScanCandidateView.class, scanId, scanCandidatesParameter, limit, offset);
    }

    @Override
    public void importFingerprints(UUID scanId, FingerprintScanContainerView fpScanContainerView) {
        boolean gzip = fpScanContainerView.getFingerprintScanNodeList() != null && !fpScanContainerView.getFingerprintScanNodeList().isEmpty();
        Map<String, String> additionalHeaders = new HashMap<>();
        if (gzip) {
            additionalHeaders.put("Content-Encoding", "gzip");
        }
        scaRestClient.post(getHref("/api/fp-import/scans/{scanId}"), "application/vnd.garnorio.scan-6+json", fpScanContainerView, additionalHeaders, scanId);
    }

    @Override
    public void updateFingerprints(UUID scanId, FingerprintScanContainerView fpScanContainerView) {
        scaRestClient.put(getHref("/api/fp-import/scans/{scanId}"), "application/vnd.garnorio.scan-6+json", fpScanContainerView, Collections.emptyMap(), scanId);
    }

    @Override
    public void createProjectVersion(String projectName, String projectVersionName, String cloneFromVersionName) {
        Optional<ProjectView> optionalProjectView = findItem((limit, offset) -> scaRestClient.getPage(getHref("/api/projects" + FIND_PROJECT_PARAMETERS),
                        "application/vnd.garnorio.project-detail-7+json",
                        ProjectView.class, projectName, limit, offset),
                projects -> {
                    return projects.stream().filter(pv -> pv.getName().compareToIgnoreCase(projectName) == 0).findFirst();
                });
        if (optionalProjectView.isEmpty()) {
            logger.error("Project " + projectName + " does not exist therefore cloning will not take place.");
            return;
        }
        ProjectView projectView = optionalProjectView.get();
        // A null resource metadata is treated the same as having no links, so the method falls
        // through to the missing-link error below.
        Collection<LinkView> links = Optional.ofNullable(projectView.getResourceMetadata()).map(MetaDataView::getLinks).orElse(Collections.emptyList());
        String projectVersionUrl = links.stream().filter(input -> Objects.equals("versions", input.getRel())).map(LinkView::getHref).findFirst().orElse(null);
        if (projectVersionUrl == null) {
            logger.error("Cannot find versions link for project " + projectName);
            return;
        }
        // The versions link is already a full URL
        String findProjectVersionHref = projectVersionUrl + PROJECT_VERSION_PARAMETERS;
        // The search term fills {versionname}. Because the server query may match loosely, the
        // extractor repeats an exact case-insensitive comparison, and the first match on any page
        // wins.
        Optional<ProjectVersionView> optionalProjectVersionView = findItem(
                (limit, offset) -> scaRestClient.getPage(findProjectVersionHref,
                "application/vnd.garnorio.project-detail-5+json", ProjectVersionView.class, cloneFromVersionName, limit, offset),
                projectVersions -> projectVersions.stream().filter(pv -> pv.getVersionName().compareToIgnoreCase(cloneFromVersionName) == 0).findFirst());
        if (optionalProjectVersionView.isEmpty()) {
            logger.error("The version (" + cloneFromVersionName + ") to clone from does not exist.");
            return;
        }
        ProjectVersionView projectVersionView = optionalProjectVersionView.get();
        if (projectVersionView.getResourceMetadata() == null) {
            logger.error("Cannot find metadata for project version " + cloneFromVersionName);
            return;
        }
        // The href of the source version's metadata is what the create request carries to say
        // which version is copied.
        String cloneFromVersionUrl = projectVersionView.getResourceMetadata().getHref();
        Optional<ProjectVersionView> newProjectVersion = findItem((limit, offset) -> scaRestClient.getPage(findProjectVersionHref,
                "application/vnd.garnorio.project-detail-5+json", ProjectVersionView.class, projectVersionName, limit, offset),
                projectVersions -> projectVersions.stream().filter(pv -> pv.getVersionName().compareToIgnoreCase(projectVersionName) == 0).findFirst());
        // The same versions URL is searched again for the target name; a match of any case stops
        // the clone.
        if (newProjectVersion.isEmpty()) {
            // The new version gets the requested name, two fixed strings and the source version's
            // href, and is posted to the project's versions link itself.
            ProjectVersionRequest request = new ProjectVersionRequest(projectVersionName, "DEVELOPMENT", "EXTERNAL", cloneFromVersionUrl);
            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/vnd.garnorio.project-detail-5+json");

            scaRestClient.post(projectVersionUrl, "application/vnd.garnorio.project-detail-5+json", request, headers);
        } else {
            logger.error("Version " + projectVersionName + " exists therefore cloning will not taken place.");
        }
    }

    @Override
    public UploadFileStatus uploadSource(UploadSourceView uploadSourceView) {
        try {
            scaRestClient.put(getHref("/api/scan-sources/{sha1}"), "application/vnd.garnorio.scan-6+octet-stream", uploadSourceView.getBytes(), Collections.emptyMap(),
                    uploadSourceView.getSha1());
        } catch (Exception e) {
            // Log the failure
            logger.debug("Upload source file {} failed {}", HID.from(uploadSourceView.getUri()).getName(), e);
            return UploadFileStatus.FILE_UPLOAD_FAIL;
        }
        return UploadFileStatus.FILE_UPLOAD_SUCCESS;

    }

    @Override
    public Optional<UploadResultContainerView> uploadMultipleSource(UploadSourceContainerView uploadSourceContainerView) {

        try {
            // A failure of any kind becomes an empty Optional, so an empty result can mean either
            // that the request failed or that the response had no body.
            return scaRestClient.put(getHref("/api/bulk-sources"), "application/vnd.garnorio.scan-6+json", "application/vnd.garnorio.scan-6+json", uploadSourceContainerView,
                    UploadResultContainerView.class, Collections.emptyMap());

        } catch (Exception e) {
            // Log the failure
            logger.debug("Upload for multiple source files failed ", e);
            return Optional.empty();

        }
    }

    @Override
    public void updateUploadedFileData(UUID scanId, UploadedFileDataContainerView uploadedFileDataContainer) {
        // Failures are logged at debug level and swallowed, so the caller always continues.
        try {
            scaRestClient.put(getHref("/api/internal/scans/{scanId}/uploaded-file-data"), "application/vnd.garnorio.internal-cli-1+json", uploadedFileDataContainer,
                    Collections.emptyMap(), scanId);
        } catch (Exception e) {
            logger.debug("updateUploadedFileData failed " + e);
        }

    }

    @Override
    public void importStringSearchMatches(UUID scanId, StringSearchScanContainerView scanContainerView) {
        // Gzip encoding is declared only when the container has a non-empty node list, following
        // the same rule as create.
        Map<String, String> headers = new HashMap<>();
        if (scanContainerView.getNodes() != null && !scanContainerView.getNodes().isEmpty()) {
            headers.put("Content-Encoding", "gzip");
        }
        scaRestClient.post(getHref("/api/internal/scans/{scanId}/string-search-matches"),
                "application/vnd.garnorio.internal-cli-1+json", scanContainerView, headers, scanId);
    }

    @Override
    public void finishStringSearchScan(UUID scanId) {
        // An empty HttpHeaders object is sent as the request body of this PUT; the request itself
        // marks the string search as finished.
        HttpHeaders headers = new HttpHeaders();
        scaRestClient.put(getHref("/api/internal/scans/{scanId}/string-search"),
                "application/vnd.garnorio.internal-cli-1+json", headers, Collections.emptyMap(), scanId);
    }

    @Override
    public List<LicenseVslView> getLicenseVsls() {
        // findAll supplies limit and offset, and this getHref overload adds them as query
        // parameters rather than filling template placeholders.
        return findAll((limit, offset) -> scaRestClient.getPage(getHref("/api/license-vsls", offset, limit),
                "application/vnd.garnorio.component-detail-5+json", LicenseVslView.class));
    }

    @Override
    public List<LicenseFamilyVslView> getLicenseFamilyVsls() {
        return findAll((limit, offset) -> scaRestClient.getPage(getHref("/api/license-family-vsls", offset, limit),
                "application/vnd.garnorio.component-detail-5+json", LicenseFamilyVslView.class));
    }

    @Override
    public AnalysisSettingsView getAnalysisSettings() {
        // Retried as a whole. A null body from get is returned as it is.
        return retryTemplate.execute(context -> {
            return scaRestClient.get(getHref("/api/settings/analysis"), "application/vnd.garnorio.admin-5+json", AnalysisSettingsView.class);
        });
    }

    @Override
    public UUID intelligentPersistenceScan(String content) {
        return intelligentPersistenceScan(content, "application/vnd.garnorio.intelligent-persistence-scan-2-ld-2+json");
    }

    @Override
    public void intelligentPersistenceScanUpload(UUID scanId, @Nullable String content, String mode, Integer count) {
        intelligentPersistenceScanUpload(scanId, content, "application/vnd.garnorio.intelligent-persistence-scan-2-ld-2+json", mode, count);
    }

    @Override
    public void csvScanUpload(UUID scanId, byte[] content) {
        Objects.requireNonNull(scanId, "scanId cannot be null");
        Objects.requireNonNull(content, "content cannot be null");
        logger.debug("CSV-ZIP upload, sending content of byte array of length: " + content.length);
        scaRestClient.put(getHref("/api/scan/data/{scanId}.csv.zip"), "application/vnd.garnorio.scan-6+octet-stream", content, Collections.emptyMap(), scanId);
    }

    @Override
    public CreateScanResultView protobufIntelligentPersistenceScan(byte[] content, boolean isScassScan) {
        // SCASS scans use the v4 API on Black Duck 2025.1.0 and later; otherwise the v3 API is used.
        if (getCurrentBlackDuckVersion().compareTo(new Version(2025, 1, 0)) >= 0 && isScassScan) {
            return intelligentPersistenceScanV4(content, "application/vnd.garnorio.intelligent-persistence-scan-4+protobuf-jsonld",
                    "application/json").orElse(null);
        }
        UUID scanId = intelligentPersistenceScan(content, "application/vnd.garnorio.intelligent-persistence-scan-3+protobuf");
        return new CreateScanResultView(scanId, null, null);
    }

    @Override
    public void protobufIntelligentPersistenceScanUpload(UUID scanId, @Nullable byte[] content, String mode, @Nullable Integer totalChunkCount) {
        intelligentPersistenceScanUpload(scanId, content, "application/vnd.garnorio.intelligent-persistence-scan-3+protobuf", mode, totalChunkCount);
    }

    @Override
    public UUID developerScan(byte[] content) {
        Objects.requireNonNull(content, "Content must be not null");

        Map<String, String> additionalHeaders = new HashMap<>();
        additionalHeaders.put("Content-Encoding", "gzip");

        ResponseEntity<Void> r = scaRestClient.post(getHref("/api/developer-scans"),
                "application/vnd.garnorio.scan-evidence-1+protobuf", content, additionalHeaders);

        return UUID.fromString(HID.from(r.getHeaders().getLocation()).getName());
    }

    @Override
    public void developerScanUpload(UUID scanId, @Nullable byte[] content, String mode, Integer totalChunkCount, @Nullable String noPersistenceMode) {
        Objects.requireNonNull(scanId, "Scan id must be not null");
        Objects.requireNonNull(mode, "Mode must be not null");

        Map<String, String> additionalHeaders = new HashMap<>();
        additionalHeaders.put(X_BD_MODE, mode);
        if (Objects.nonNull(noPersistenceMode)) {
            additionalHeaders.put(X_BD_RAPID_MODE, noPersistenceMode);
        }
        if (totalChunkCount != null) {
            additionalHeaders.put(X_BD_DOCUMENT_COUNT, String.valueOf(totalChunkCount));
        }
        if (content != null) {
            additionalHeaders.put("Content-Encoding", "gzip");
        }
        scaRestClient.put(getHref("/api/developer-scans/{scanId}"), "application/vnd.garnorio.scan-evidence-1+protobuf", content, additionalHeaders, scanId);
    }

    /**
     * The argument checks run inside the retry callback, so a null argument raises
     * NullPointerException from within execute. Whether that is retried depends on the template's
     * policy.
     */
    private void intelligentPersistenceScanUpload(UUID scanId, @Nullable Object content, String contentType, String mode, Integer totalChunkCount) {
        retryTemplate.execute(context -> {
            Objects.requireNonNull(scanId, "Scan id must be not null");
            Objects.requireNonNull(mode, "Mode must be not null");

            Map<String, String> additionalHeaders = new HashMap<>();
            additionalHeaders.put("X-BD-MODE", mode);
            if (totalChunkCount != null) {
                additionalHeaders.put("X-BD-DOCUMENT-COUNT", String.valueOf(totalChunkCount));
            }
            if (content != null) {
                additionalHeaders.put("Content-Encoding", "gzip");
            }

            // The put result is returned only because the retry callback must return a value; the
            // public wrappers discard it.
            return scaRestClient.put(getHref("/api/intelligent-persistence-scans/{scanId}"), contentType, content, additionalHeaders, scanId);
        });
    }

    /**
     * Fetched inside the retry template on every call. The view's version string is parsed with
     * Version.parse, so a null view or an unparsable string fails here.
     */
    public Version getCurrentBlackDuckVersion() {
        BlackDuckVersionView blackDuckVersionView = retryTemplate.execute(context -> {
            return scaRestClient.get(getHref("/api/current-version"), "application/json", BlackDuckVersionView.class);
        });
        return Version.parse(blackDuckVersionView.getVersion());
    }

    /**
     * Plain concatenation: any {…} placeholders or query templates in the path stay unexpanded for
     * the transport to fill.
     */
    private String getHref(String path) {
        return baseUrl + path;
    }

    /**
     * The offset and limit become real query parameters. For example, offset 1000 and limit 1000
     * turn /api/license-vsls into /api/license-vsls?offset=1000&limit=1000 after the base URL.
     */
    private String getHref(String path, int offset, int limit) {
        return UriComponentsBuilder.fromHttpUrl(baseUrl + path).queryParam("offset", offset).queryParam("limit", limit).build().toString();
    }

    /**
     * The code location is found by a case-insensitive exact name match across pages (the query
     * asks the server to include errored locations), and its link with rel "scans" is returned. If
     * the location or that link is missing, the result is an empty Optional after a log entry.
     */
    private Optional<String> findScansUrl(String codeLocationName) {
        Optional<CodeLocationView> optionalCodeLocation = findItem((l, o) -> {
            String href = getHref("/api/codelocations" + CODE_LOCATION_PARAMETERS);
            return scaRestClient.getPage(href,
                    "application/vnd.garnorio.scan-5+json", CodeLocationView.class, codeLocationName, l, o);
        }, codeLocations -> {
            return codeLocations.stream().filter(cl -> cl.getName().compareToIgnoreCase(codeLocationName) == 0).findFirst();
        });

        if (optionalCodeLocation.isEmpty()) {
            logger.warn("Code location with the name {} was not found", codeLocationName);
            return Optional.empty();
        }
        CodeLocationView codeLocation = optionalCodeLocation.get();

        Collection<LinkView> links = Optional.ofNullable(codeLocation.getResourceMetadata()).map(MetaDataView::getLinks).orElse(Collections.emptyList());
        String scansUrl = links.stream().filter(input -> Objects.equals("scans", input.getRel())).map(LinkView::getHref).findFirst().orElse(null);
        if (scansUrl == null) {
            logger.error("Cannot find link to scan list for code location " + codeLocationName);
            return Optional.empty();
        }
        return Optional.of(scansUrl);
    }

    private UUID intelligentPersistenceScan(Object content, String contentType) {
        return retryTemplate.execute(context -> {
            Objects.requireNonNull(content, "Content must be not null");

            Map<String, String> additionalHeaders = new HashMap<>();
            additionalHeaders.put("Content-Encoding", "gzip");

            ResponseEntity<Void> r = scaRestClient.post(getHref("/api/intelligent-persistence-scans"), contentType, content, additionalHeaders);

            return UUID.fromString(HID.from(r.getHeaders().getLocation()).getName());
        });
    }

    private Optional<CreateScanResultView> intelligentPersistenceScanV4(Object content, String contentType, String acceptType) {
        return retryTemplate.execute(context -> {
            Objects.requireNonNull(content, "Content must be not null");

            Map<String, String> additionalHeaders = new HashMap<>();
            additionalHeaders.put("Content-Encoding", "gzip");

            return scaRestClient.post(getHref("/api/intelligent-persistence-scans"), acceptType, contentType, content, CreateScanResultView.class, additionalHeaders);
        });
    }

    /**
     * The first page is always fetched, even when it holds no items. Only totalCount from that
     * first page bounds the loop; for example, with totalCount 2500 the offsets are 0, 1000 and
     * 2000, and after 2000 the offset becomes 3000 and the loop stops. With totalCount 0, one
     * request is made and the extractor sees an empty list.
     */
    private <T> Optional<T> findItem(ListFetcher<Integer, Integer, Page<T>> listFetcher, Function<List<T>, Optional<T>> resultExtractor) {
        Optional<T> resultItem = Optional.empty();

        int offset = 0;
        Page<T> page = listFetcher.apply(PAGE_LIMIT, offset);
        int totalCount = page.getTotalCount();

        boolean searchComplete = false;
        while (!searchComplete) {
            resultItem = resultExtractor.apply(page.getItems());
            offset += PAGE_LIMIT;

            // The search stops as soon as the extractor finds something, so later pages are not
            // requested. A match on a later page is reached only if no earlier page matched.
            searchComplete = resultItem.isPresent() || offset >= totalCount;
            if (!searchComplete) {
                page = listFetcher.apply(PAGE_LIMIT, offset);
            }
        }

        return resultItem;
    }

    /**
     * Collects every item from every page in order. For a totalCount of 2500 that is three
     * requests, at offsets 0, 1000 and 2000. If the server's count changes during the walk, the
     * fixed count from the first page still decides how many pages are read.
     */
    private <T> List<T> findAll(ListFetcher<Integer, Integer, Page<T>> listFetcher) {
        List<T> results = new LinkedList<>();

        int offset = 0;
        Page<T> page = listFetcher.apply(PAGE_LIMIT, offset);
        int totalCount = page.getTotalCount();

        boolean searchComplete = false;
        while (!searchComplete) {
            results.addAll(page.getItems());
            offset += PAGE_LIMIT;

            searchComplete = offset >= totalCount;
            if (!searchComplete) {
                page = listFetcher.apply(PAGE_LIMIT, offset);
            }
        }

        return results;
    }

    @FunctionalInterface
    private interface ListFetcher<Limit, Offset, ResultList> {
        ResultList apply(Limit limit, Offset offset);
    }
}
