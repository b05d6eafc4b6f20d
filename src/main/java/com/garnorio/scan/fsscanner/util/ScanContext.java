/*
 * Holds per-scan state for one ScanView and turns scan, fingerprint and string-search results into
 * container views. Errors reported during a scan accumulate in a shared ScanProblemErrorHandler
 * list that the final success and failure views carry, while chunk views go to optional callbacks
 * without that list. A running byte total grows from file: nodes in each chunk and in the final
 * node list, and scanSuccess checks it and the managed codebase arguments against limits before
 * building the result. Chunk methods require their matching callback, so callers check the
 * isXChunkingEnabled methods first; scanResult then stamps duration and project details onto a
 * finished container.
 */
package com.garnorio.scan.fsscanner.util;

import com.garnorio.scan.api.ContainerViewContainer;
import com.garnorio.scan.api.FingerprintAndUploadSourceScanNodeView;
import com.garnorio.scan.api.FingerprintScanContainerView;
import com.garnorio.scan.api.FingerprintScanNodeView;
import com.garnorio.scan.api.LicenseFamilyVslView;
import com.garnorio.scan.api.LicenseVslView;
import com.garnorio.scan.api.Problem;
import com.garnorio.scan.api.ScanContainerView;
import com.garnorio.scan.api.ScanNode;
import com.garnorio.scan.api.ScanProblem;
import com.garnorio.scan.api.ScanView;
import com.garnorio.scan.api.StringSearchAndUploadSourceScanNodeView;
import com.garnorio.scan.api.StringSearchScanContainerView;
import com.garnorio.scan.api.StringSearchScanNodeView;
import com.garnorio.scan.api.UploadSourceScanContainerView;
import com.garnorio.scan.api.UploadSourceView;
import com.garnorio.scan.fsscanner.api.FingerprintCallback;
import com.garnorio.scan.fsscanner.api.ScanCandidatesCallback;
import com.garnorio.scan.fsscanner.api.StringSearchCallback;
import com.garnorio.scanframework.ErrorHandler;
import com.google.common.base.Preconditions;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.functions.Action1;

public class ScanContext {
    /**
     * Divisors for byte-to-MB and byte-to-GB conversion; convertToGB is 1073741824, so 3221225472
     * bytes format as 3.
     */
    private static final double convertToMB = 1024 * 1024;
    private static final double convertToGB = convertToMB * 1024;
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Collects reported failures as ScanProblems in insertion order. It serves both as the
     * framework ErrorHandler and as an RxJava Action1<Throwable> error callback, so failures from
     * either route land in the same list.
     */
    public final class ScanProblemErrorHandler extends ErrorHandler implements Action1<Throwable> {
        private final Logger logger = LoggerFactory.getLogger(this.getClass());
        /**
         * Not synchronized, and this same list object is handed by get() to every result view
         * built from this context.
         */
        private final List<ScanProblem> scanProblemList = new LinkedList<>();

        private ScanProblemErrorHandler() {
        }

        @Override
        public void doResourceError(final Throwable failure) {
            final Problem problem = ProblemUtil.createProblem(failure);
            scanProblemList.add(new ScanProblem(problem));
            logger.debug("visit failure, problem {}", problem);
        }

        @Override
        public void doAssetAttributeError(final Throwable failure) {
            final Problem problem = ProblemUtil.createProblem(failure);
            scanProblemList.add(new ScanProblem(problem));
            logger.debug("visit failure, problem {}", problem);
        }

        /**
         * Logged at info rather than debug, unlike the two visit-time handlers; validateSize also
         * routes its limit messages through here.
         */
        @Override
        public void call(final Throwable failure) {
            final Problem problem = ProblemUtil.createProblem(failure);
            scanProblemList.add(new ScanProblem(problem));
            logger.info("failure, problem {}", problem);
        }

        /**
         * Returns the live list rather than a copy, which lets validateSize read the entry it just
         * added as the last element.
         */
        private List<ScanProblem> get() {
            return scanProblemList;
        }
    }

    /**
     * Starts at 0, so nextIdentifier hands out 0, 1, 2 and so on; the atomic increment keeps
     * concurrent callers from getting the same value.
     */
    private final AtomicLong assetIdentifiers = new AtomicLong();

    private final ScanProblemErrorHandler errorHandler = new ScanProblemErrorHandler();

    private final ScanView scan;

    /**
     * An empty Optional disables the corresponding chunking mode; each chunk method checks
     * presence before calling get().
     */
    private final Optional<Consumer<ScanContainerView>> chunkingCallback;
    private final Optional<FingerprintCallback> fingerprintChunkingCallback;
    private final Optional<StringSearchCallback> stringSearchChunkingCallback;

    private final Optional<ScanCandidatesCallback> scanCandidatesCallback;

    /**
     * Annotated nullable, yet the constructor rejects null, so these always hold an Optional,
     * possibly an empty one.
     */
    @Nullable
    private final Optional<String> scanName;
    @Nullable
    private final Optional<String> projectName;
    @Nullable
    private final Optional<String> projectVersion;

    /**
     * Bytes counted so far; addToScanSize, setTotalScanSize and the file: node sums from
     * chunkSuccess and scanSuccess all feed the value validateSize checks.
     */
    private AtomicLong totalScanSize = new AtomicLong(0);

    private final boolean fullSnippetScan;

    private final boolean snippetMatchingAllSources;

    /**
     * Every reference argument is null-checked, so absent callbacks or names must be passed as
     * Optional.empty(), not null.
     */
    public ScanContext(final ScanView scan,
            final Optional<Consumer<ScanContainerView>> chunkingCallback,
            final Optional<FingerprintCallback> fingerprintChunkingCallback,
            final Optional<StringSearchCallback> stringSearchChunkingCallback,
            final Optional<ScanCandidatesCallback> scanCandidatesCallback,
            final Optional<String> scanName,
            final Optional<String> projectName,
            final Optional<String> projectVersion,
            final boolean fullSnippetScan,
            final boolean snippetMatchingAllSources) {
        this.scan = Preconditions.checkNotNull(scan);

        this.chunkingCallback = Preconditions.checkNotNull(chunkingCallback);
        this.fingerprintChunkingCallback = Preconditions.checkNotNull(fingerprintChunkingCallback);
        this.stringSearchChunkingCallback = Preconditions.checkNotNull(stringSearchChunkingCallback);
        this.scanCandidatesCallback = Preconditions.checkNotNull(scanCandidatesCallback);

        this.scanName = Preconditions.checkNotNull(scanName);
        this.projectName = Preconditions.checkNotNull(projectName);
        this.projectVersion = Preconditions.checkNotNull(projectVersion);

        this.fullSnippetScan = fullSnippetScan;

        this.snippetMatchingAllSources = snippetMatchingAllSources;
    }

    public Long nextIdentifier() {
        return assetIdentifiers.getAndIncrement();
    }

    public boolean isChunkingEnabled() {
        return chunkingCallback.isPresent();
    }

    public boolean isFingerprintChunkingEnabled() {
        return fingerprintChunkingCallback.isPresent();
    }

    public boolean isStringSearchChunkingEnabled() {
        return stringSearchChunkingCallback.isPresent();
    }

    public long getTotalScanSize() {
        return totalScanSize.get();
    }

    public void addToScanSize(final long size) {
        totalScanSize.addAndGet(size);
    }

    public void setTotalScanSize(final long totalScanSize) {
        this.totalScanSize.set(totalScanSize);
    }

    public ScanProblemErrorHandler errorHandler() {
        return errorHandler;
    }

    public Optional<ScanCandidatesCallback> getScanClientScanCandidatesCallback() {
        return scanCandidatesCallback;
    }

    /**
     * Sizes from this final node list are added before validation, so sizes from earlier
     * chunkSuccess calls plus this list make up the total checked. The returned view carries the
     * limit problem, if any, as its main problem, plus the full accumulated problem list, with no
     * project name or version.
     */
    public ContainerViewContainer scanSuccess(final List<ScanNode> scanNodeList) {
        incrementRunningTotalSize(scanNodeList);

        final ScanProblem scanProblem = validateSize();

        final List<ScanProblem> scanProblemList = errorHandler.get();
        final ScanContainerView scanContainer = new ScanContainerView(scan, scanProblem, scanProblemList, scanNodeList, Optional.empty(), Optional.empty());
        return new ContainerViewContainer(scanContainer);

    }

    /**
     * Returns the problem to report as the scan's main problem, or null when no hard limit is
     * exceeded. Each argument is read as a String and parsed as a long, so a non-String value or
     * non-numeric text throws; a missing argument defaults to Long.MAX_VALUE. Figures are shown in
     * GB with at most two decimals, rounded up, so 1.234 GB prints as 1.24.
     */
    private ScanProblem validateSize() {
        ScanProblem scanProblem = null;
        final DecimalFormat df = new DecimalFormat("#.##");
        df.setRoundingMode(RoundingMode.CEILING);
        final long totalSize = Long.valueOf(totalScanSize.get());
        final long sizeLimit = Long.valueOf((String) scan.getArguments().getOrDefault("codeLocationBytesLimit", String.valueOf(Long.MAX_VALUE)));
        // Example: a total of 3221225472 bytes against a limit of 2147483648 gives "Single scan
        // size: 3 GB exceeds maximum limit of 2 GB".
        if (totalSize > sizeLimit) {
            final String totalSizeText = df.format(totalSize / convertToGB);
            final String sizeLimitText = df.format(sizeLimit / convertToGB);
            final String errorMessage = "Single scan size: " + totalSizeText + " GB exceeds maximum limit of " + sizeLimitText + " GB";
            errorHandler.call(new Exception(errorMessage));
            logger.error(errorMessage);
            // The problem just added by call() is the list's last element, so it is read back to
            // become the main problem.
            scanProblem = errorHandler.get().get(errorHandler.get().size() - 1);
        }
        final long managedCodeBaseLimit = Long.valueOf((String) scan.getArguments().getOrDefault("managedCodeBaseLimit", String.valueOf(Long.MAX_VALUE)));
        final long managedCodeBaseSoftLimit = Long.valueOf((String) scan.getArguments().getOrDefault("managedCodeBaseSoftLimit", String.valueOf(Long.MAX_VALUE)));
        final long managedCodebaseSize = Long.valueOf((String) scan.getArguments().getOrDefault("managedCodebaseSize", String.valueOf(Long.MAX_VALUE)));
        final String managedCodeBaseLimitText = df.format(managedCodeBaseLimit / convertToGB);
        final String managedCodebaseSizeText = df.format(managedCodebaseSize / convertToGB);
        // The licensing limit is checked after the scan size limit, so when both are exceeded its
        // problem replaces the size problem as the main one; both remain in the list.
        if (managedCodebaseSize > managedCodeBaseLimit) {
            final String errorMessage = "The licensed capacity for scanning of " + managedCodeBaseLimitText + " GB has been exceeded - " + managedCodebaseSizeText + " GB has been scanned";
            errorHandler.call(new Exception(errorMessage));
            logger.error(errorMessage);
            scanProblem = errorHandler.get().get(errorHandler.get().size() - 1);
        } else if (managedCodebaseSize > managedCodeBaseSoftLimit) {
            final String errorMessage = managedCodebaseSizeText + "GB out of a licensed scanning capacity of " + managedCodeBaseLimitText + " GB been used.";
            errorHandler.call(new Exception(errorMessage));
            logger.warn(errorMessage);
        }
        return scanProblem;
    }

    /**
     * Throws IllegalStateException when no chunking callback was given. The chunk view has null
     * problem fields and carries the project name and version; its node sizes count toward the
     * total that scanSuccess later validates.
     */
    public void chunkSuccess(final List<ScanNode> scanNodeList) {
        Preconditions.checkState(isChunkingEnabled(), "chunking is not enabled");

        incrementRunningTotalSize(scanNodeList);

        final ScanContainerView chunk = new ScanContainerView(scan, null, null, scanNodeList, projectName, projectVersion);
        chunkingCallback.get().accept(chunk);
    }

    /**
     * Only nodes whose URI starts with "file:" count, so nodes with a null or different URI add
     * nothing, and an empty list adds 0.
     */
    private void incrementRunningTotalSize(final List<ScanNode> scanNodeList) {
        final long nodeListSize = scanNodeList.stream()
                .filter(node -> node.getUri() != null && node.getUri().startsWith("file:"))
                .mapToLong(ScanNode::getSize)
                .sum();

        totalScanSize.addAndGet(nodeListSize);
    }

    /**
     * The failure becomes the main problem alongside the problems gathered so far; no node list is
     * attached and no size check runs.
     */
    public ContainerViewContainer scanFailure(final Throwable failure) {
        final ScanProblem scanProblem = new ScanProblem(ProblemUtil.createProblem(failure));

        final List<ScanProblem> scanProblemList = errorHandler.get();
        final ScanContainerView scanContainer = new ScanContainerView(scan, scanProblem, scanProblemList, null, Optional.empty(), Optional.empty());
        return new ContainerViewContainer(scanContainer);
    }

    /**
     * Unlike scanFailure, the fingerprint view carries this context's snippet flags and a null
     * node list, and no upload-source view is attached.
     */
    public ContainerViewContainer fpScanFailure(final Throwable failure) {
        final ScanProblem scanProblem = new ScanProblem(ProblemUtil.createProblem(failure));

        final List<ScanProblem> scanProblemList = errorHandler.get();
        final FingerprintScanContainerView fpContainerView = new FingerprintScanContainerView(snippetMatchingAllSources, fullSnippetScan, null, scanProblem, scanProblemList);
        return new ContainerViewContainer(fpContainerView, null);
    }

    public ContainerViewContainer stringSearchScanFailure(final Throwable failure) {
        final ScanProblem scanProblem = new ScanProblem(ProblemUtil.createProblem(failure));

        final List<ScanProblem> scanProblemList = errorHandler.get();
        // The string-search failure view uses an empty node list rather than null.
        final StringSearchScanContainerView stringSearchScanContainerView = new StringSearchScanContainerView(Collections.emptyList(), scanProblem, scanProblemList);
        return new ContainerViewContainer(stringSearchScanContainerView, null);
    }

    /**
     * Checks the scan, fingerprint and string-search views in that order and handles only the
     * first one present. A scan view gains the duration and project details, a fingerprint view is
     * rebuilt with this context's snippet flags and keeps its upload-source view, and a
     * string-search result is returned as is. Returns null when none is present.
     */
    public ContainerViewContainer scanResult(final ContainerViewContainer result, final long durationMillis) {
        ContainerViewContainer cvc = null;
        if (result.getScanContainerView().isPresent()) {
            cvc = new ContainerViewContainer(new ScanContainerView(result.getScanContainerView().get(), durationMillis, projectName, projectVersion));
        } else if (result.getFpScanContainerView().isPresent()) {
            cvc = new ContainerViewContainer(new FingerprintScanContainerView(
                    snippetMatchingAllSources,
                    fullSnippetScan,
                    result.getFpScanContainerView().get().getFingerprintScanNodeList(),
                    result.getFpScanContainerView().get().getScanProblem(),
                    result.getFpScanContainerView().get().getScanProblemList()),
                    result.getUploadSourceContainerView().orElse(null));
        } else if (result.getStringSearchScanContainerView().isPresent()) {
            cvc = result;
        }
        return cvc;
    }

    public Predicate<String> getScanCandidatesPredicate() {
        // Throws IllegalStateException when no scan candidates callback was supplied.
        Preconditions.checkState(scanCandidatesCallback.isPresent(), "Scan candidates callback must be defined at this point");

        return scanCandidatesCallback.get().getScanCandidatesPredicate();
    }

    /**
     * Fingerprint and upload-source parts are split from the same combined list, and the callback
     * receives the scan id with both. The upload-source chunk is empty when no entry has one, and
     * no problem list is attached.
     */
    public void fingerprintChunkSuccess(final List<FingerprintAndUploadSourceScanNodeView> fingerprintAndUploadSourceNodeListView) {
        Preconditions.checkState(isFingerprintChunkingEnabled(), "fingerprint chunking is not enabled");

        final FingerprintScanContainerView fingerprintChunk = convertToFingerprintScanContainerView(fingerprintAndUploadSourceNodeListView, null);
        final Optional<UploadSourceScanContainerView> uploadSourceChunk = convertToUploadSourceScanContainerView(fingerprintAndUploadSourceNodeListView,
                f -> f.getUploadSourceView().orElse(null));
        fingerprintChunkingCallback.get().onSuccess(scan.getId(), fingerprintChunk, uploadSourceChunk);
    }

    /**
     * The final fingerprint result attaches the accumulated problem list; its upload-source view
     * is null when no entry has one.
     */
    public ContainerViewContainer fingerprintSuccess(final List<FingerprintAndUploadSourceScanNodeView> fingerprintAndUploadSourceNodeListView) {
        final List<ScanProblem> scanProblemList = errorHandler.get();

        final FingerprintScanContainerView fpContainerView = convertToFingerprintScanContainerView(fingerprintAndUploadSourceNodeListView, scanProblemList);
        final Optional<UploadSourceScanContainerView> usContainerView = convertToUploadSourceScanContainerView(fingerprintAndUploadSourceNodeListView,
                f -> f.getUploadSourceView().orElse(null));
        return new ContainerViewContainer(fpContainerView, usContainerView.orElse(null));
    }

    private FingerprintScanContainerView convertToFingerprintScanContainerView(final List<FingerprintAndUploadSourceScanNodeView> fingerprintAndUploadSourceNodeListView,
            final List<ScanProblem> scanProblemList) {
        // Entries without a fingerprint node are dropped, so three entries where one holds only an
        // upload source yield two nodes.
        final List<FingerprintScanNodeView> fingerprintNodeList = fingerprintAndUploadSourceNodeListView.stream()
                .map(view -> view.getFingerprintScanNodeView().orElse(null))
                .filter(fpn -> fpn != null)
                .collect(Collectors.toList());
        final FingerprintScanContainerView fpContainerView = new FingerprintScanContainerView(snippetMatchingAllSources, fullSnippetScan, fingerprintNodeList, null,
                scanProblemList);
        return fpContainerView;
    }

    /**
     * Same flow as fingerprintChunkSuccess for string search: the callback is required, no problem
     * list is sent, and the upload-source chunk is passed as an Optional.
     */
    public void stringSearchChunkSuccess(final List<StringSearchAndUploadSourceScanNodeView> viewList) {
        Preconditions.checkState(isStringSearchChunkingEnabled(), "string search chunking is not enabled");

        final StringSearchScanContainerView stringSearchScanContainerView = convertToStringSearchScanContainerView(viewList, null);
        final Optional<UploadSourceScanContainerView> usContainerView = convertToUploadSourceScanContainerView(viewList,
                f -> f.getUploadSourceView().orElse(null));

        stringSearchChunkingCallback.get().onSuccess(scan.getId(), stringSearchScanContainerView, usContainerView);

    }

    public ContainerViewContainer stringSearchSuccess(final List<StringSearchAndUploadSourceScanNodeView> viewList) {
        final List<ScanProblem> scanProblemList = errorHandler.get();

        final StringSearchScanContainerView stringSearchScanContainerView = convertToStringSearchScanContainerView(viewList, scanProblemList);
        final Optional<UploadSourceScanContainerView> usContainerView = convertToUploadSourceScanContainerView(viewList,
                f -> f.getUploadSourceView().orElse(null));

        return new ContainerViewContainer(stringSearchScanContainerView, usContainerView.orElse(null));
    }

    private StringSearchScanContainerView convertToStringSearchScanContainerView(final List<StringSearchAndUploadSourceScanNodeView> viewList,
            final List<ScanProblem> scanProblemList) {
        final List<StringSearchScanNodeView> stringSearchNodeViewList = viewList.stream()
                .map(view -> view.getStringSearchScanNodeView().orElse(null))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        return new StringSearchScanContainerView(stringSearchNodeViewList, null, scanProblemList);
    }

    /**
     * Generic over both combined view types. func extracts each entry's upload source or null, and
     * nulls are dropped, so an empty or all-null input gives Optional.empty() rather than an empty
     * container.
     */
    private <T> Optional<UploadSourceScanContainerView> convertToUploadSourceScanContainerView(final List<T> list, final Function<T, UploadSourceView> func) {
        final List<UploadSourceView> uploadSourceViewList = list.stream()
                .map(v -> func.apply(v))
                .filter(usv -> usv != null)
                .collect(Collectors.toList());
        return uploadSourceViewList.isEmpty() ? Optional.empty() : Optional.of(new UploadSourceScanContainerView(uploadSourceViewList));
    }

    /**
     * Reads license lists from the string-search callback; Optional.get throws
     * NoSuchElementException when that callback was not supplied.
     */
    public Pair<List<LicenseVslView>, List<LicenseFamilyVslView>> getVsls() {
        return stringSearchChunkingCallback.get().getVsls();
    }

}
