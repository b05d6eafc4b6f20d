package com.garnorio.scan.fsscanner.impl;

import com.garnorio.core.exception.GarnoRioException;
import com.garnorio.core.util.HostUtil;
import com.garnorio.core.version.Product;
import com.garnorio.scan.tool.api.ClientSignatureType;
import com.garnorio.scan.api.ContainerViewContainer;
import com.garnorio.scan.api.ScanContainerView;
import com.garnorio.scan.api.ScanNode;
import com.garnorio.scan.api.ScanProblem;
import com.garnorio.scan.api.ScanView;
import com.garnorio.scan.fsscanner.api.FingerprintCallback;
import com.garnorio.scan.fsscanner.api.ScanCandidatesCallback;
import com.garnorio.scan.fsscanner.api.StringSearchCallback;
import com.garnorio.scan.fsscanner.impl.ScanEngine.OptionalScanData;
import com.garnorio.scan.fsscanner.util.ProblemUtil;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.telnovia.blackduck.common.api.SignatureVersion;
import com.telnovia.blackduck.common.api.Version;

import java.net.URI;
import java.nio.file.PathMatcher;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ClientScanGatherer {
    /**
     * File extensions used as the MD5 and SHA1 whitelist when the configured list is null, empty,
     * or has any blank entry.
     */
    private final static String[] DEFAULT_HASH_WHITE_LIST = new String[] { "apklib", "bin", "dll", "exe", "o", "so" };
    /**
     * File extensions used as the clean-SHA1 whitelist under the same fallback rule as the hash
     * whitelist.
     */
    private final static String[] DEFAULT_CLEAN_HASH_WHITE_LIST = new String[] { "js", "c", "h", "c++", "cc", "cpp", "cxx", "hh", "hpp", "hxx", "h++", "cs",
            "idl", "rc" };

    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    /**
     * The Builder's scannerVersion is stored here. This field is what the read overloads without a
     * version use.
     */
    private final Version scannerVersion;

    /**
     * This field is not final, because setHashWhiteList replaces it later; that setter does not
     * apply the default fallback.
     */
    private String[] hashWhiteList;
    private String[] cleanHashWhiteList;
    /**
     * These flags are fixed at build time. Each one decides which OptionalScanData values and
     * whitelist entries createScanEngine adds.
     */
    private final boolean collectMd5;
    private final boolean collectSha1;
    private final boolean collectCleanSha1;
    private final boolean collectFileDates;

    /**
     * Holds the ScanView of the latest read(baseDir, ...) call, and is reset to null when each
     * such call starts.
     */
    private ScanView scan;
    /**
     * These are never null, because the constructor and every setter reject null. An empty
     * Optional means no value, and name.orElse(null) becomes the ScanView name.
     */
    private Optional<String> name;
    private Optional<String> project;
    private Optional<String> release;

    /**
     * Passed to ScanEngine.create on each scan.
     */
    private boolean beNice;

    /**
     * When null, no filter is set on the engine, so the filter does not narrow the scan.
     */
    @Nullable
    private PathMatcher filter;

    @Nullable
    private Consumer<ScanContainerView> chunkingCallback;

    /**
     * A non-null value also makes createScanEngine request FINGERPRINT data.
     */
    @Nullable
    private FingerprintCallback fingerprintChunkingCallback;

    @Nullable
    private StringSearchCallback stringSearchChunkingCallback;

    /**
     * Like the other callbacks, this is passed to the engine as Optional.ofNullable, so null
     * becomes empty.
     */
    @Nullable
    private ScanCandidatesCallback scanCandidatesCallback;

    private boolean isLicenseSearch;
    private boolean isCopyrightSearch;

    /**
     * When true, SHA1 and UPLOADSOURCE are requested. SHA1 added this way gets no whitelist entry
     * unless collectSha1 is also set.
     */
    private boolean isUploadSource = false;

    /**
     * The builder sets this value, and setFullSnippetScan can change it later.
     * snippetMatchingAllSources below can only be set through the builder.
     */
    private boolean fullSnippetScan;
    private final boolean snippetMatchingAllSources;

    /**
     * Only Builder.build calls this constructor. Whitelist arrays that pass the check are stored
     * without copying. For example, {"jar"} is kept as given, while {} or null becomes the default
     * list, and so does {"dll", " "} because one entry is blank. A null name, project or release
     * throws NullPointerException here.
     */
    private ClientScanGatherer(final boolean collectMd5, final boolean collectSha1, final boolean collectCleanSha1, final boolean collectFileDates,
            final String[] hashWhiteList, final String[] cleanHashWhiteList, final Optional<String> name, final Optional<String> project,
            final Optional<String> release, final boolean beNice, final Version scannerVersion, final boolean fullSnippetScan,
            final boolean snippetMatchingAllSources) {
        this.collectMd5 = collectMd5;
        this.collectSha1 = collectSha1;
        this.collectCleanSha1 = collectCleanSha1;
        this.collectFileDates = collectFileDates;
        this.beNice = beNice;
        this.scannerVersion = scannerVersion;

        this.name = Preconditions.checkNotNull(name);
        this.project = Preconditions.checkNotNull(project);
        this.release = Preconditions.checkNotNull(release);

        this.hashWhiteList = ArrayUtils.isEmpty(hashWhiteList) || StringUtils.isAnyBlank(hashWhiteList) ? DEFAULT_HASH_WHITE_LIST : hashWhiteList;
        this.cleanHashWhiteList = ArrayUtils.isEmpty(cleanHashWhiteList) || StringUtils.isAnyBlank(cleanHashWhiteList) ? DEFAULT_CLEAN_HASH_WHITE_LIST : cleanHashWhiteList;

        this.fullSnippetScan = fullSnippetScan;
        this.snippetMatchingAllSources = snippetMatchingAllSources;
    }

    public static Builder getBuilder() {
        return new Builder();
    }

    /**
     * When a setter is not called, the booleans stay false, the Optionals stay empty, and the
     * whitelists stay null, so the constructor applies the defaults. The scanner version comes
     * from Product.version for this class.
     */
    public static class Builder {
        private String[] hashWhiteList;
        private String[] cleanHashWhiteList;
        private boolean collectMd5;
        private boolean collectSha1;
        private boolean collectCleanSha1;
        private boolean collectFileDates;
        private boolean beNice;
        private Optional<String> name = Optional.empty();
        private Optional<String> project = Optional.empty();
        private Optional<String> release = Optional.empty();
        private Version scannerVersion = Product.version(ClientScanGatherer.class);
        private boolean fullSnippetScan;
        private boolean snippetMatchingAllSources;

        public Builder hashWhiteList(final String[] hashWhiteList) {
            this.hashWhiteList = hashWhiteList;
            return this;
        }

        public Builder cleanHashWhiteList(final String[] cleanHashWhiteList) {
            this.cleanHashWhiteList = cleanHashWhiteList;
            return this;
        }

        public Builder collectMd5(final boolean collectMd5) {
            this.collectMd5 = collectMd5;
            return this;
        }

        public Builder collectSha1(final boolean collectSha1) {
            this.collectSha1 = collectSha1;
            return this;
        }

        public Builder collectCleanSha1(final boolean collectCleanSha1) {
            this.collectCleanSha1 = collectCleanSha1;
            return this;
        }

        public Builder collectFileDates(final boolean collectFileDates) {
            this.collectFileDates = collectFileDates;
            return this;
        }

        /**
         * A null Optional is rejected at once with NullPointerException rather than later in
         * build.
         */
        public Builder name(final Optional<String> name) {
            this.name = Preconditions.checkNotNull(name);
            return this;
        }

        public Builder project(final Optional<String> project) {
            this.project = Preconditions.checkNotNull(project);
            return this;
        }

        public Builder release(final Optional<String> release) {
            this.release = Preconditions.checkNotNull(release);
            return this;
        }

        public Builder beNice(final boolean beNice) {
            this.beNice = beNice;
            return this;
        }

        /**
         * The version is stored without a null check, and the read overloads that take no version
         * use it.
         */
        public Builder scannerVersion(final Version scannerVersion) {
            this.scannerVersion = scannerVersion;
            return this;
        }

        public Builder fullSnippetScan(final boolean fullSnippetScan) {
            this.fullSnippetScan = fullSnippetScan;
            return this;
        }

        public Builder snippetMatchingAllSources(final boolean snippetMatchingAllSources) {
            this.snippetMatchingAllSources = snippetMatchingAllSources;
            return this;
        }

        /**
         * Each call makes a new, independent gatherer from the builder's current values, so one
         * builder can be reused.
         */
        public ClientScanGatherer build() {
            return new ClientScanGatherer(
                    collectMd5, collectSha1, collectCleanSha1, collectFileDates,
                    hashWhiteList, cleanHashWhiteList, name, project, release, beNice,
                    scannerVersion, fullSnippetScan, snippetMatchingAllSources);
        }
    }

    /**
     * Uses the local host name from HostUtil and the builder's scanner version.
     */
    public ScanContainerView read(String baseDir, String ownerEntityKeyToken) throws GarnoRioException {
        return read(baseDir, HostUtil.getHostName(), ownerEntityKeyToken, scannerVersion);
    }

    /**
     * Uses the local host name with a caller-chosen container version.
     */
    @VisibleForTesting
    public ScanContainerView read(String baseDir, String ownerEntityKeyToken, Version scanContainerVersion) throws GarnoRioException {
        return read(baseDir, HostUtil.getHostName(), ownerEntityKeyToken, scanContainerVersion);
    }

    /**
     * Uses a caller-given host name with the builder's scanner version.
     */
    public ScanContainerView read(String baseDir, String hostName, String ownerEntityKeyToken) throws GarnoRioException {
        return read(baseDir, hostName, ownerEntityKeyToken, scannerVersion);
    }

    /**
     * Main entry point. It builds a ScanView for baseDir and scans it through read(ScanView).
     * Failures do not propagate; they come back as a container that carries the problem. This
     * method can still return null when the engine produces no container, because the finally
     * block only wraps a non-null answer.
     */
    @VisibleForTesting
    public ScanContainerView read(String baseDir, String hostName, String ownerEntityKeyToken, Version scanContainerVersion) throws GarnoRioException {
        ScanContainerView theAnswer = null;
        // The start time is taken before the ScanView is created, so the reported duration
        // includes setup and any failure handling.
        final long startTime = System.currentTimeMillis();
        final String path;

        logger.debug("Begin load of '{}' using include symlinks value {}:, scanContainerVersion: {}, expected signatureVersion: {}", baseDir,
                System.getProperty("blackduck.scan.includeSymlinks"), scanContainerVersion, getSignatureVersion());

        {
            // path is the base directory, so the timing log shows the scanned directory.
            path = baseDir;
            scan = null;

            try {
                // A baseDir that is not a valid URI, for example one containing a space, makes new
                // URI throw URISyntaxException. The catch below handles it with scan still null.
                scan = new ScanView(
                        scanContainerVersion, getSignatureVersion(), name.orElse(null),
                        hostName, ownerEntityKeyToken, new URI(baseDir), null, "");

                // scan is assigned before this call, so the catch block can log it and embed it.
                // If the ScanView constructor fails, scan is null.
                theAnswer = read(scan).getScanContainerView().orElse(null);
            } catch (final Exception e) {
                // Catches every Exception, whether from the URI, the ScanView or the engine. It
                // builds a result with the problem, empty node and problem lists, and the current
                // project and release; scan may be null here.
                logger.error("Unable to scan, scan: {} - Exception: {}", scan, e);
                final ScanProblem scanProblem = new ScanProblem(ProblemUtil.createProblem(e));
                final List<ScanProblem> scanNodeProblems = Lists.newArrayList();
                final List<ScanNode> scanNodes = Lists.newArrayList();
                theAnswer = new ScanContainerView(scan, scanProblem, scanNodeProblems, scanNodes, project, release);
            } finally {
                // The answer is wrapped again with the duration on both the success path and the
                // failure path. The log uses integer division, so 2500 ms is printed as 2 seconds.
                final long duration = System.currentTimeMillis() - startTime;
                if (theAnswer != null)
                    theAnswer = new ScanContainerView(theAnswer, duration, project, release);

                logger.info("Total time: {} seconds to scan path: {}", (duration / 1000), path);
            }
        }

        return theAnswer;
    }

    /**
     * Each call builds a new engine from the fields as they are at that moment, so setters called
     * after build take effect on the next scan. Whitelists are added only for the three hash
     * kinds: MD5 and SHA1 share hashWhiteList, and clean SHA1 uses cleanHashWhiteList.
     */
    @VisibleForTesting
    ScanEngine createScanEngine() {
        final ScanEngine scanEngine = ScanEngine.create(beNice);

        if (filter != null)
            scanEngine.setFilter(filter);

        if (fingerprintChunkingCallback != null) {
            // Fingerprint data is requested only when a fingerprint callback is set, so that
            // callback has results to receive.
            scanEngine.optionalScanData().add(OptionalScanData.FINGERPRINT);
        }

        if (isUploadSource) {
            scanEngine.optionalScanData().add(OptionalScanData.SHA1);
            scanEngine.optionalScanData().add(OptionalScanData.UPLOADSOURCE);
        }

        if (isLicenseSearch) {
            scanEngine.optionalScanData().add(OptionalScanData.LICENSE_SEARCH);
        }

        if (isCopyrightSearch) {
            scanEngine.optionalScanData().add(OptionalScanData.COPYRIGHT_SEARCH);
        }

        if (collectMd5) {
            scanEngine.optionalScanData().add(OptionalScanData.MD5);
            scanEngine.signatureWhiteList().putAll(ClientSignatureType.FILE_MD5, Arrays.asList(this.hashWhiteList));
        }
        if (collectSha1) {
            scanEngine.optionalScanData().add(OptionalScanData.SHA1);
            scanEngine.signatureWhiteList().putAll(ClientSignatureType.FILE_SHA1, Arrays.asList(this.hashWhiteList));
        }
        if (collectCleanSha1) {
            scanEngine.optionalScanData().add(OptionalScanData.CLEAN_SHA1);
            scanEngine.signatureWhiteList().putAll(ClientSignatureType.FILE_CLEAN_SHA1, Arrays.asList(this.cleanHashWhiteList));
        }
        if (collectFileDates) {
            scanEngine.optionalScanData().add(OptionalScanData.LAST_MODIFIED_TIME);
            scanEngine.optionalScanData().add(OptionalScanData.CREATION_TIME);
        }

        return scanEngine;
    }

    /**
     * Null callbacks are turned into empty Optionals before they reach the engine. name, project,
     * release and the two snippet flags are passed as they currently stand.
     */
    public ContainerViewContainer read(final ScanView scan) {
        return createScanEngine().scan(scan, Optional.ofNullable(chunkingCallback), Optional.ofNullable(fingerprintChunkingCallback),
                Optional.ofNullable(stringSearchChunkingCallback), Optional.ofNullable(scanCandidatesCallback),
                name, project, release, fullSnippetScan, snippetMatchingAllSources);
    }

    /**
     * Returns the internal array itself, so changes to it affect later scans.
     */
    public String[] getHashWhiteList() {
        return hashWhiteList;
    }

    public String[] getCleanHashWhiteList() {
        return cleanHashWhiteList;
    }

    /**
     * Stores the array with no null check and no default fallback, unlike the constructor.
     */
    public void setHashWhiteList(final String[] hashWhiteList) {
        this.hashWhiteList = hashWhiteList;
    }

    public void setCleanHashWhiteList(final String[] cleanHashWhiteList) {
        this.cleanHashWhiteList = cleanHashWhiteList;
    }

    /**
     * Always reports the current signature version from SignatureVersion, whatever scannerVersion
     * is. The read methods put this value into every ScanView.
     */
    public Version getSignatureVersion() {
        return SignatureVersion.getCurrentSignatureVersion();
    }

    /**
     * Always returns null.
     */
    public ClientScanGatherer getScan() {
        return null;
    }

    public Optional<String> getName() {
        return name;
    }

    /**
     * A null Optional is rejected; the new name is used in the ScanView of the next read(baseDir,
     * ...) call.
     */
    public void setName(final Optional<String> name) {
        this.name = Preconditions.checkNotNull(name);
    }

    public Optional<String> getProject() {
        return project;
    }

    public void setProject(final Optional<String> project) {
        this.project = Preconditions.checkNotNull(project);
    }

    public Optional<String> getRelease() {
        return release;
    }

    public void setRelease(final Optional<String> release) {
        this.release = Preconditions.checkNotNull(release);
    }

    /**
     * Passing null removes the filter for later scans.
     */
    public void setFilter(@Nullable final PathMatcher filter) {
        this.filter = filter;
    }

    public void setChunkingCallback(@Nullable final Consumer<ScanContainerView> chunkingCallback) {
        this.chunkingCallback = chunkingCallback;
    }

    public void setFingerprintChunkingCallback(@Nullable final FingerprintCallback fingerprintChunkingCallback) {
        this.fingerprintChunkingCallback = fingerprintChunkingCallback;
    }

    public void setStringSearchChunkingCallback(final StringSearchCallback stringSearchCallback) {
        this.stringSearchChunkingCallback = stringSearchCallback;
    }

    public void setScanCandidatesCallback(@Nullable final ScanCandidatesCallback stringSearchChunkingCallback) {
        this.scanCandidatesCallback = stringSearchChunkingCallback;
    }

    public void setLicenseSearch(final boolean licenseSearch) {
        isLicenseSearch = licenseSearch;
    }

    public void setCopyrightSearch(final boolean copyrightSearch) {
        isCopyrightSearch = copyrightSearch;
    }

    /**
     * Takes effect the next time createScanEngine runs.
     */
    public void setUploadSource(final boolean isUploadSource) {
        this.isUploadSource = isUploadSource;
    }

    /**
     * Overrides the value given to the builder for later reads.
     */
    public void setFullSnippetScan(final boolean fullSnippetScan) {
        this.fullSnippetScan = fullSnippetScan;
    }

    public boolean isFullSnippetScan() {
        return fullSnippetScan;
    }

    /**
     * This value is fixed by the builder and has no setter.
     */
    public boolean isSnippetMatchingAllSources() {
        return snippetMatchingAllSources;
    }
}
