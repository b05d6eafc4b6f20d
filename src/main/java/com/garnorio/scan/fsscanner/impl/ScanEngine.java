/*
 * Walks a base directory or single file and scans each path into Assets. The asset stream becomes
 * one of three results: scan nodes, fingerprint views or string-search views, chosen by
 * optionalScanData. optionalScanData, signatureWhiteList and setFilter must be set before scan,
 * because they are read when the scanner and filter are built. Without chunking callbacks a
 * TreeScanner collects everything into one list. With chunking, a flat Scanner is buffered: every
 * chunk except the last goes to a context callback, and the last forms the result. The asset
 * stream is published so the result pipeline subscribes before connect() starts the walk.
 */
package com.garnorio.scan.fsscanner.impl;

import com.garnorio.common.value.HID;
import com.garnorio.rxfiles.file.FileSystem;
import com.garnorio.rxfiles.file.Filter;
import com.garnorio.scan.tool.api.ClientSignatureType;
import com.garnorio.scan.api.ContainerViewContainer;
import com.garnorio.scan.api.FingerprintAndUploadSourceScanNodeView;
import com.garnorio.scan.api.ScanContainerView;
import com.garnorio.scan.api.ScanNode;
import com.garnorio.scan.api.ScanView;
import com.garnorio.scan.api.StringSearchAndUploadSourceScanNodeView;
import com.garnorio.scan.fsscanner.api.FingerprintCallback;
import com.garnorio.scan.fsscanner.api.ScanCandidatesCallback;
import com.garnorio.scan.fsscanner.api.StringSearchCallback;
import com.garnorio.scan.fsscanner.scan.android.Android;
import com.garnorio.scan.fsscanner.scan.fingerprint.FileFingerprint;
import com.garnorio.scan.fsscanner.scan.fingerprint.FileUpload;
import com.garnorio.scan.fsscanner.scan.stringsearch.FileCopyrightSearch;
import com.garnorio.scan.fsscanner.scan.stringsearch.FileLicenseSearch;
import com.garnorio.scan.fsscanner.util.ScanContext;
import com.garnorio.scanframework.Asset;
import com.garnorio.scanframework.AssetFilter;
import com.garnorio.scanframework.Scanner;
import com.garnorio.scanframework.StandardAssetAttributes;
import com.garnorio.scanframework.TreeScanner;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Multimaps;
import com.google.common.collect.SetMultimap;
import com.google.common.util.concurrent.Futures;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.functions.Action1;
import rx.observables.ConnectableObservable;

public final class ScanEngine {

	/* the chunk/batch is split by the number of scan node views for regular scan */
	private static final int SCAN_NODE_CHUNK_SIZE = 32768;
	/* the chunk/batch is split by the number of fingerprints for fingerprinting */
	private static final int FINGERPRINT_CHUNK_SIZE = 2048;
	/**
	 * Read on every visited path by LOG_VISIT_PATH. When true, the walk may pause after a slow
	 * file.
	 */
	boolean nice = false;

	/**
	 * The optional scan data that can be generated and sent to the server.
	 * <ul>
	 * <li>{@link #LAST_MODIFIED_TIME} indicates that last modified time should
	 * be included in the submission (default off)</li>
	 * <li>{@link #CREATION_TIME} indicates that creation time should be
	 * included in the submission (default off)</li>
	 * <li>{@link #MD5} indicates that an MD5 hash should be included in the
	 * submission (default off)</li>
	 * <li>{@link #SHA1} indicates that a SHA-1 hash should be included in the
	 * submission (default off)</li>
	 * <li>{@link #CLEAN_SHA1} indicates that a SHA-1 hash of the ASCII
	 * printable content should be included in the submission (default off)</li>
	 * <li>{@link #FINGERPRINT} indicates that fingerprinting should be included
	 * in the submission (default off)</li>
	 * </ul>
	 */
	public enum OptionalScanData {
		LAST_MODIFIED_TIME, CREATION_TIME, MD5, SHA1, CLEAN_SHA1, FINGERPRINT, UPLOADSOURCE,
		LICENSE_SEARCH, COPYRIGHT_SEARCH;
	}

	private final Logger logger = LoggerFactory.getLogger(this.getClass());
	/**
	 * Runs for each walked path before it is scanned. It measures the gap since the previous path
	 * was visited. If that gap is 2 seconds or more, the thread sleeps 2 seconds. Example: path A
	 * is visited at t=0 and the next path at t=3 s, so a sleep occurs. Its fields live on this
	 * engine instance and keep their values across calls.
	 */
	private final Action1<Path> LOG_VISIT_PATH = new Action1<Path>() {
		Instant startTime;
		Path lastPath;
		int totalSleeps = 0;

		@Override
		public void call(Path path) {
			// With nice off, no path is recorded, so no timing is tracked at all.
			if (!nice) {
				return;
			}
			// The first path only starts the clock, because there is no earlier path to measure.
			if (lastPath == null) {
				lastPath = path;
			} else {
				Duration scanTime = Duration.between(startTime, Instant.now());
				// getSeconds() truncates, so a gap of 1.9 s does not trigger a sleep.
				if (scanTime.getSeconds() >= 2) {
					try {
						logger.info("Sleeping because the last file:" + lastPath
								+ " took a long time (" + scanTime.getSeconds()
								+ " seconds) to scan. Total times we've slept:" + ++totalSleeps);
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						// An interrupt during the pause surfaces as an unchecked exception in the
						// walk.
						throw new RuntimeException(e);
					}
				}
			}
			// The clock restarts after any sleep, so the pause is not charged to the next path.
			startTime = Instant.now();
			lastPath = path;
		};
	};

	/**
	 * Empty by default. optionalScanData() hands out this live set for callers to fill.
	 */
	private final Set<OptionalScanData> optionalScanData = EnumSet.noneOf(OptionalScanData.class);
	/**
	 * The values are HashSets, so a string added twice for the same type is stored once. This map
	 * is passed to ScanNodeConverter in regular scans.
	 */
	private final SetMultimap<ClientSignatureType, String> signatureWhiteList = Multimaps.newSetMultimap(new EnumMap<ClientSignatureType, Collection<String>>(ClientSignatureType.class), new Supplier<Set<String>>() {
		@Override
		public Set<String> get() {
			return new HashSet<>();
		}
	});
	/**
	 * The default accepts every path.
	 */
	private PathMatcher filter = new PathMatcher() {
		@Override
		public boolean matches(Path path) {
			return true;
		}
	};

	private ScanEngine(boolean beNice) {
		nice = beNice;
		logger.info("Scan engine initialized with niceness set to " + beNice);
	}

	public static ScanEngine create(boolean beNice) {
		return new ScanEngine(beNice);
	}

	public Set<OptionalScanData> optionalScanData() {
		return optionalScanData;
	}

	/**
	 * Returns the modifiable signature white list, keyed by signature type.
	 */
	public SetMultimap<ClientSignatureType, String> signatureWhiteList() {
		return signatureWhiteList;
	}

	/**
	 * Sets a path matcher applied in addition to the default exclude patterns;
	 * if this is not configured, no additional filtering is done.
	 *
	 * @param filter
	 *            the specified PathMatcher
	 */
	public void setFilter(PathMatcher filter) {
		// A null filter is rejected with NullPointerException.
		this.filter = Preconditions.checkNotNull(filter);
	}

	/**
	 * Scans the directory specified in the configuration and returns a
	 * {@link ScanContainerView}.
	 */
	public ScanContainerView scan(ScanView scan) {
		// No callbacks are passed, so the TreeScanner path is taken. Returns null when the result
		// carries no ScanContainerView.
		return scan(
				scan,
				Optional.empty(),
				Optional.empty(),
				Optional.empty(),
				Optional.empty(),
				Optional.empty(),
				Optional.empty(),
				Optional.empty(),
				false,
				false)
				.getScanContainerView()
				.orElse(null);
	}

	/**
	 * Scans the directory specified in the configuration and returns a
	 * {@link ContainerViewContainer} holding the scan, fingerprint or string
	 * search result, or the failure.
	 */
	public ContainerViewContainer scan(
			ScanView scan,
			Optional<Consumer<ScanContainerView>> chunkingCallback,
			Optional<FingerprintCallback> fingerprintChunkingCallback,
			Optional<StringSearchCallback> stringSearchChunkingCallback,
			Optional<ScanCandidatesCallback> scanCandidatesCallback,
			Optional<String> name,
			Optional<String> project,
			Optional<String> release,
			boolean fullSnippetScan,
			boolean snippetMatchingAllSources) {
		ScanContext context = new ScanContext(
				scan,
				chunkingCallback,
				fingerprintChunkingCallback,
				stringSearchChunkingCallback,
				scanCandidatesCallback,
				name,
				project,
				release,
				fullSnippetScan,
				snippetMatchingAllSources);
		Path baseDir = getBaseDir(scan);
		Stopwatch duration = Stopwatch.createStarted();
		ContainerViewContainer result;
		logger.debug("Start walker, walkPath: {}", baseDir);
		// Blocks until the whole walk and its result pipeline finish.
		result = doScan(context, baseDir);
		duration.stop();
		logger.info("Total time: {} seconds to scan path: {}",
				duration.elapsed(TimeUnit.SECONDS),
				baseDir);
		// Milliseconds go into the result, while the log above shows whole seconds.
		return context.scanResult(result, duration.elapsed(TimeUnit.MILLISECONDS));
	}

	private ContainerViewContainer doScan(ScanContext context, Path baseDir) {
		com.garnorio.rxfiles.file.FileSystem scanRoot = FileSystem.from(baseDir);
		// The effective filter is built once per scan from the current filter field. doOnNext runs
		// the niceness hook before the scanner sees each path.
		Observable<Path> paths = scanRoot.walk().including(effectiveFilter(baseDir)).getPaths()
				.doOnNext(LOG_VISIT_PATH);
		// Roots are collected eagerly into a set. An error while listing them yields an empty set
		// instead of failing the scan.
		Set<HID> roots = ImmutableSet.copyOf(scanRoot.roots()
				.map(HID::from)
				.onErrorResumeNext(Observable.empty())
				.toBlocking()
				.toIterable());
		Scanner scanner = configureScanner(context, roots);
		Android android = Android.create();
		scanner.with(android.dexParser());
		Observable<Asset> rawAssets;
		// Both branches apply the same dex symbol expansion. Only the place it is attached
		// differs.
		if (scanner instanceof TreeScanner) {
			// A tree scanner takes the dex symbol expansion as a plugin; other
			// scanners apply it to the asset stream.
			rawAssets = ((TreeScanner<Long>) scanner).
					with(android.dexSymbolExpansion())
					.scanPaths(paths);
		} else {
			rawAssets = scanner.scanPaths(paths).compose(android.dexSymbolExpansion());
		}
		// Default excludes are applied after expansion. publish() holds back every asset until
		// connect().
		ConnectableObservable<Asset> assets = rawAssets
				.filter(AssetFilter.defaultExcludes())
				.publish();
		Future<ContainerViewContainer> result;
		// The modes are exclusive, and FINGERPRINT takes precedence over the string-search
		// options. The other options only add attributes to the scanner.
		if (optionalScanData.contains(OptionalScanData.FINGERPRINT)) {
			result = generateFingerprints(context, assets, scanner, roots);
		} else if (optionalScanData.contains(OptionalScanData.LICENSE_SEARCH)
				|| optionalScanData.contains(OptionalScanData.COPYRIGHT_SEARCH)) {
			result = generateStringSearchMatches(context, assets, scanner, roots);
		} else { // Regular scan
			result = generateScanContainer(context, assets, scanner, roots);
		}
		// Must come after the generate methods, which subscribe through toFuture(). Connecting
		// earlier would emit assets before any subscriber exists.
		assets.connect();
		// Waits for the result and rethrows failures unchecked.
		return Futures.getUnchecked(result);
	}

	private Scanner configureScanner(ScanContext context, Set<HID> roots) {
		Scanner scanner;
		// A TreeScanner is used only when none of the three chunking callbacks is set. Any one of
		// them switches to a flat Scanner.
		if (!context.isChunkingEnabled() && !context.isFingerprintChunkingEnabled() && !context.isStringSearchChunkingEnabled()) {
			logger.debug("Scan chunking is disabled");
			scanner = TreeScanner.create(context::nextIdentifier, Observable.from(roots));
		} else {
			if (context.isChunkingEnabled()) {
				logger.debug("Scan chunking is enabled, current chunk size is {}", SCAN_NODE_CHUNK_SIZE);
			} else if (context.isFingerprintChunkingEnabled()) {
				logger.debug("Fingerprint chunking is enabled, current chunk size is {}", FINGERPRINT_CHUNK_SIZE);
			} else if (context.isStringSearchChunkingEnabled()) {
				logger.debug("String search chunking is enabled, current chunk size is {}", SCAN_NODE_CHUNK_SIZE);
			}
			scanner = Scanner.create();
		}
		// The error handler and the five base attributes are added in every mode.
		scanner.with(context.errorHandler());
		scanner.with(StandardAssetAttributes.HID)
				.with(StandardAssetAttributes.IS_DIRECTORY)
				.with(StandardAssetAttributes.IS_ARCHIVE)
				.with(StandardAssetAttributes.IS_SYMBOLIC_LINK)
				.with(StandardAssetAttributes.SIZE);
		// The EnumSet iterates in declaration order, so plugins are added in that order regardless
		// of insertion order.
		for (OptionalScanData optional : optionalScanData) {
			switch (optional) {
				case LAST_MODIFIED_TIME:
					scanner.with(StandardAssetAttributes.LAST_MODIFIED_TIME);
					break;
				case CREATION_TIME:
					scanner.with(StandardAssetAttributes.CREATION_TIME);
					break;
				case MD5:
					scanner.with(StandardAssetAttributes.MD5);
					break;
				case SHA1:
					scanner.with(StandardAssetAttributes.SHA1);
					break;
				case CLEAN_SHA1:
					scanner.with(StandardAssetAttributes.SHA1_ASCII_PRINTABLE);
					break;
				case FINGERPRINT:
					// Selecting FINGERPRINT without a scan-candidates callback fails with
					// IllegalStateException before any path is scanned.
					Preconditions.checkState(context.getScanClientScanCandidatesCallback().isPresent(),
							"Scan candidates callback must be defined at this point");
					scanner.with(FileFingerprint.create().fingerprint(context.getScanClientScanCandidatesCallback().get()));
					break;
				case UPLOADSOURCE:
					scanner.with(FileUpload.create().fileupload(context.getScanCandidatesPredicate()));
					break;
				case LICENSE_SEARCH:
					scanner.with(FileLicenseSearch.create().licenseSearch(context.getScanCandidatesPredicate(), context.getVsls()));
					break;
				case COPYRIGHT_SEARCH:
					scanner.with(FileCopyrightSearch.create().copyrightSearch(context.getScanCandidatesPredicate()));
					break;
				default:
					throw new IllegalStateException("unknown optional scan data: " + optional);
			}
		}
		return scanner;
	}

	@SuppressWarnings("unchecked")
	private Future<ContainerViewContainer> generateScanContainer(ScanContext context, Observable<Asset> assets, Scanner scanner, Set<HID> roots) {

		Observable<List<ScanNode>> result;
		if (scanner instanceof TreeScanner) {
			TreeScanner<Long> treeScanner = (TreeScanner<Long>) scanner;
			// The tree scanner supplies node ids and parent ids, and the whole stream is collected
			// into one list.
			result = assets.map(ScanNodeConverter.create(treeScanner::getIdentifier, treeScanner::getParentIdentifier, roots, signatureWhiteList, false)).toList();
		} else {
			Observable<List<ScanNode>> chunks = assets
					.map(ScanNodeConverter.create(
							a -> context.nextIdentifier(),
							a -> {
								HID hid = a.get(StandardAssetAttributes.HID);
								// Parent id is null for a root, 0 for a direct child of a root and
								// -1 for anything deeper. Example: with root /data, /data/a gets 0
								// and /data/a/b gets -1.
								return roots.contains(hid) ? null : roots.contains(hid.getParent()) ? 0L : -1L;
							},
							roots, signatureWhiteList, true))
					.buffer(SCAN_NODE_CHUNK_SIZE).publish().autoConnect(2);
			// Example: 70000 nodes give chunks of 32768, 32768 and 4464. The first two go to
			// chunkSuccess and the 4464 becomes the result.
			chunks.skipLast(1).subscribe(context::chunkSuccess, context.errorHandler());
			// last() signals an error when no chunk is emitted, such as with zero assets, and that
			// error reaches scanFailure.
			result = chunks.last();
		}
		// onErrorReturn turns any pipeline error into a failure container, so the future completes
		// normally.
		return result.single()
				.map(context::scanSuccess)
				.onErrorReturn(context::scanFailure)
				.toSingle()
				.toBlocking()
				.toFuture();
	}

	@SuppressWarnings("unchecked")
	private Future<ContainerViewContainer> generateFingerprints(ScanContext context, Observable<Asset> assets, Scanner scanner, Set<HID> roots) {
		Observable<List<FingerprintAndUploadSourceScanNodeView>> result;
		if (scanner instanceof TreeScanner) {
			result = assets
					.map(FingerprintAndUploadSourceNodeConverter.create())
					.filter(nodeView -> nodeView.getFingerprintScanNodeView().isPresent())
					.toList();
		} else {
			Observable<List<FingerprintAndUploadSourceScanNodeView>> chunks = assets
					.map(FingerprintAndUploadSourceNodeConverter.create())
					.filter(nodeView -> nodeView.getFingerprintScanNodeView().isPresent())
					.buffer(FINGERPRINT_CHUNK_SIZE).publish().autoConnect(2);
			chunks.skipLast(1).subscribe(context::fingerprintChunkSuccess, context.errorHandler());
			// When no view is produced, the result is an empty list rather than an error.
			result = chunks.lastOrDefault(Collections.<FingerprintAndUploadSourceScanNodeView>emptyList());
		}
		return result.single()
				.map(context::fingerprintSuccess)
				.onErrorReturn(context::fpScanFailure)
				.toSingle()
				.toBlocking()
				.toFuture();
	}

	@SuppressWarnings("unchecked")
	private Future<ContainerViewContainer> generateStringSearchMatches(ScanContext context, Observable<Asset> assets, Scanner scanner, Set<HID> roots) {
		Observable<List<StringSearchAndUploadSourceScanNodeView>> result;
		if (scanner instanceof TreeScanner) {
			result = assets
					.map(StringSearchAndUploadSourceNodeConverter.getInstance())
					.toList();
		} else {
			Observable<List<StringSearchAndUploadSourceScanNodeView>> chunks = assets
					.map(StringSearchAndUploadSourceNodeConverter.getInstance())
					.buffer(SCAN_NODE_CHUNK_SIZE).publish().autoConnect(2);
			chunks.skipLast(1).subscribe(context::stringSearchChunkSuccess, context.errorHandler());
			result = chunks.lastOrDefault(Collections.<StringSearchAndUploadSourceScanNodeView>emptyList());
		}
		return result.single()
				.map(context::stringSearchSuccess)
				.onErrorReturn(context::stringSearchScanFailure)
				.toSingle()
				.toBlocking()
				.toFuture();
	}

	private static Path getBaseDir(ScanView scan) {
		String path = scan.getBaseDir();
		// Windows only: one leading separator or "/" is stripped, so "/C:/x" becomes "C:/x".
		if ("\\".equals(File.separator) && (path.indexOf(File.separator) == 0 || path.indexOf('/') == 0)) {
			// On Windows, drop a leading File.separator or a leading "/".
			path = path.substring(1);
		}
		return Paths.get(path);
	}

	private PathMatcher effectiveFilter(Path baseDir) {
		// A single file needs only the custom filter.
		if (!Files.isDirectory(baseDir)) {
			// We are only going to get one path name anyway, so we might as
			// well not double up on effort.
			return filter;
		}
		// Exclude patterns are resolved against the normalized absolute base directory.
		Filter defaultExcludeFilter = Filter.create(baseDir.toAbsolutePath().normalize());
		for (String pattern : AssetFilter.defaultExcludePatterns()) {
			defaultExcludeFilter.exclude(pattern);
		}
		PathMatcher defaultExcludePathMatcher = defaultExcludeFilter.asPathMatcher();
		return new PathMatcher() {
			@Override
			public boolean matches(Path path) {
				// A path is walked only if both the custom filter and the default excludes accept
				// it.
				return filter.matches(path) && defaultExcludePathMatcher.matches(path);
			}
		};
	}

}
