package com.garnorio.scan.cli.impl;

import com.garnorio.common.base.ExtraOptionals;
import com.garnorio.common.nio.file.ExcludePathMatcher;
import com.garnorio.core.rest.exception.RestErrorData;
import com.garnorio.core.rest.exception.RestException;
import com.garnorio.core.tool.Tool;
import com.garnorio.core.tool.util.ExitStatus;
import com.garnorio.core.tool.util.OptionalConfig;
import com.garnorio.core.tool.util.UsageException;
import com.garnorio.core.util.HostUtil;
import com.garnorio.scan.api.ContainerViewContainer;
import com.garnorio.scan.api.FingerprintScanContainerView;
import com.garnorio.scan.api.GlobalSettingV1View;
import com.garnorio.scan.api.LicenseFamilyVslView;
import com.garnorio.scan.api.LicenseVslView;
import com.garnorio.scan.api.Problem;
import com.garnorio.scan.api.ScanCandidateView;
import com.garnorio.scan.api.ScanCandidatesParameter;
import com.garnorio.scan.api.ScanContainerView;
import com.garnorio.scan.api.ScanStatus;
import com.garnorio.scan.api.ScanSummaryView;
import com.garnorio.scan.api.ScanView;
import com.garnorio.scan.api.Status;
import com.garnorio.scan.api.StringSearchScanContainerView;
import com.garnorio.scan.api.UploadSourceScanContainerView;
import com.garnorio.scan.api.client.IScannerClient;
import com.garnorio.scan.api.client.IUploadApi;
import com.garnorio.scan.api.client.UploadApi;
import com.garnorio.scan.api.util.ScanApiUtil;
import com.garnorio.scan.cli.exception.ScanCliException;
import com.garnorio.scan.cli.tool.IncompleteTestPropertiesException;
import com.garnorio.scan.cli.tool.TestFailedException;
import com.garnorio.scan.fsscanner.api.FingerprintCallback;
import com.garnorio.scan.fsscanner.api.ScanCandidatesCallback;
import com.garnorio.scan.fsscanner.api.StringSearchCallback;
import com.garnorio.scan.fsscanner.impl.ClientScanGatherer;
import com.garnorio.scan.cli.impl.siggen.SigGenScanOutputHandler;
import com.garnorio.scan.fsscanner.siggen.impl.FileSignatureGenerationHelper;
import com.garnorio.scan.fsscanner.siggen.impl.SigGenScanArchiveReader;
import com.garnorio.scan.fsscanner.siggen.impl.SigGenScanContext;
import com.garnorio.scan.fsscanner.siggen.impl.SigGenScanDexFileReader;
import com.garnorio.scan.fsscanner.siggen.impl.SigGenScanErrorHandler;
import com.garnorio.scan.fsscanner.siggen.impl.SigGenScanFileTreeWalker;
import com.garnorio.scan.fsscanner.siggen.impl.SigGenScanFileVisitor;
import com.garnorio.scan.fsscanner.siggen.impl.SigGenScanResultBuilder;
import com.garnorio.scan.fsscanner.siggen.util.ReleasableByteSourceFactory;
import com.garnorio.scan.tool.api.ClientSignatureType;
import com.garnorio.scan.tool.api.ScanState;
import com.garnorio.scanframework.AssetFilter;
import com.google.common.base.Charsets;
import com.google.common.base.Splitter;
import com.google.common.base.StandardSystemProperty;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.SetMultimap;
import com.google.common.io.Resources;
import com.telnovia.blackduck.common.api.Version;

import java.io.Console;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.net.ConnectException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;
import javax.naming.AuthenticationException;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.config.Configurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.util.StringUtils;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.ResourceAccessException;

/**
 * The scan client application.
 */
public final class ScanClient extends Tool {

	/**
	 * Pattern list put into both gatherer allowed lists when individualFileMatching is "all";
	 * NO_VALUE is the empty list used to clear one, and an empty list also tells execute to keep
	 * the constructor's lists.
	 */
	private final String[] REGEX_STAR = new String[] { "*" };
	private final String[] NO_VALUE = new String[] {};
	/**
	 * Accepted values of --individualFileMatching, compared after initialize lower-cases the
	 * option, so "Binary" selects the binary case; execute's switch treats every other string the
	 * same as "none".
	 */
	private static final String INDIVIDUAL_FILE_MATCHING_ALL = "all";
	private static final String INDIVIDUAL_FILE_MATCHING_BINARY = "binary";
	private static final String INDIVIDUAL_FILE_MATCHING_SOURCE = "source";
	private static final String INDIVIDUAL_FILE_MATCHING_BOTH = "both";
	private static final String INDIVIDUAL_FILE_MATCHING_NONE = "none";
	/**
	 * Both defaults are read once, when the class loads, from system properties and kept as
	 * strings; they are used only when the matching --max-request-body-size or --max-update-size
	 * option is absent.
	 */
	private static final String MAX_REQUEST_BODY_SIZE = System.getProperty("blackduck.scan.cli.maxRequestBodySize", "20000000");
	private static final String MAX_UPDATE_SIZE = System.getProperty("blackduck.scan.cli.maxUpdateSize", "10000");
	/**
	 * Keys that every self-test properties resource must define; ensurePropertiesAreComplete
	 * rejects a resource lacking any of them, and the PROP_DOWNLOAD value is the URL fetched when
	 * the test file is missing.
	 */
	public static final String PROP_DOWNLOAD = "download";
	public static final String PROP_FILE = "file";
	public static final String PROP_MD5SUM = "md5sum";
	/**
	 * Signature-type keys, also required in each self-test properties resource alongside the
	 * download, file and checksum keys.
	 */
	public static final String SIG_TYPE_STRUCTURE_ONLY = "structureOnly";
	public static final String SIG_TYPE_SHALLOW_NO_SIZE = "shallowNoSize";
	public static final String SIG_TYPE_SHALLOW_WITH_SIZE = "shallowWithSize";
	public static final String SIG_TYPE_DEEP_NO_SIZE = "deepNoSize";
	public static final String SIG_TYPE_DEEP_WITH_SIZE = "deepWithSize";

	/**
	 * Inner (non-static) class, so it reads the enclosing client's scannerApi and theScan; the
	 * gatherer asks it for a filter over file URIs that the server lists as candidates for the
	 * current scan.
	 */
	public class ScanClientScanCandidatesCallback implements ScanCandidatesCallback {

		private final ScanCandidatesParameter scanCandidatesParameter;

		public ScanClientScanCandidatesCallback(final ScanCandidatesParameter scanCandidatesParameter) {
			this.scanCandidatesParameter = scanCandidatesParameter;
		}

		@Override
		public Predicate<String> getScanCandidatesPredicate() {
			// theScan must already hold the id that createScan set; every call makes a fresh
			// server request, so the predicate reflects the candidate list at the moment the
			// gatherer asks for it.
			final Collection<ScanCandidateView> scanCandidatesList = scannerApi.getScanCandidates(theScan.getId(), scanCandidatesParameter);
			logNumberOfScanCandidates(scanCandidatesList.size());
			// The URIs are collected into a set, so the returned predicate is a hash lookup and
			// duplicate candidates collapse into one entry.
			final Set<String> uriStrings = scanCandidatesList.stream()
					.map(ScanCandidateView::getUri)
					.collect(Collectors.toSet());
			return uriStrings::contains;
		}

		@Override
		public Integer getMaxSnippetFileSize() {
			// The server setting's value is parsed with Integer.valueOf, so a non-numeric value
			// throws NumberFormatException to the gatherer.
			GlobalSettingV1View globalSettingView = scannerApi.getMaxSnippetFileSize();
			return Integer.valueOf(globalSettingView.getValue());
		}

		private void logNumberOfScanCandidates(final int count) {
			switch (scanCandidatesParameter) {
			case UNMATCHED:
				logger.info("{} of unmatched scan candidates are found", count);
				break;
			case ALL:
				logger.info("{} of all scan candidates are found", count);
				break;
			default:
				new IllegalStateException("Unknown parameter is found: " + scanCandidatesParameter);
			}
		}
	}

	/**
	 * Flushes each chunk of fingerprint results as the gatherer produces it: fingerprints are
	 * imported, then any collected source files are uploaded, both under theScan's id; uploadApi
	 * exists only in online mode, the only mode that runs this pass.
	 */
	private class ScanClientFingerprintChunkCallback implements FingerprintCallback {

		@Override
		public void onSuccess(final UUID scanId, final FingerprintScanContainerView fingerprintScanContainerView, final Optional<UploadSourceScanContainerView> uploadSourceScanContainerView) {
			logger.debug("Flushing chunked fingerprint results to the server...");
			scannerApi.importFingerprints(theScan.getId(), fingerprintScanContainerView);
			if (uploadSourceScanContainerView.isPresent()) {
				uploadApi.uploadMultipleFiles(theScan.getId(), uploadSourceScanContainerView.get());
			}
		}

	}

	/**
	 * Flushes each chunk of string-search results: matches are imported for the scan id passed in,
	 * and source files, when present, are uploaded under theScan's id.
	 */
	private class ScanClientStringSearchChunkCallback implements StringSearchCallback {

		@Override
		public void onSuccess(final UUID scanId, final StringSearchScanContainerView scanContainer, final Optional<UploadSourceScanContainerView> uploadSourceScanContainer) {
			logger.debug("Flushing chunked string search results to the server...");
			scannerApi.importStringSearchMatches(scanId, scanContainer);
			if (uploadSourceScanContainer.isPresent()) {
				uploadApi.uploadMultipleFiles(theScan.getId(), uploadSourceScanContainer.get());
			}
		}

		@Override
		public Pair<List<LicenseVslView>, List<LicenseFamilyVslView>> getVsls() {
			List<LicenseVslView> licenseVsls = scannerApi.getLicenseVsls();
			List<LicenseFamilyVslView> licenseFamilyVsls = scannerApi.getLicenseFamilyVsls();
			return Pair.of(licenseVsls, licenseFamilyVsls);
		}
	}

	/**
	 * File names resolved under java.io.tmpdir by determineUrisToScan when --selfTest is given; a
	 * file that is not there yet is fetched from its properties resource's download URL.
	 */
	private static final String[] SELF_TEST_FILES = {
			"jetty-distribution-7.4.3.v20110701.zip"
	};

	/**
	 * CLI_MESSAGES holds the error texts used by initialize and handleException; bundle holds the
	 * help and option descriptions read by options and extendedUsage.
	 */
	private static final ResourceBundle CLI_MESSAGES = ResourceBundle.getBundle("cli_messages");
	private static final ResourceBundle bundle = messagesFor(ScanClient.class);
	private static final Logger logger = LoggerFactory.getLogger(ScanClient.class);
	/**
	 * Splits BD_HUB_SCAN_PATH on the platform path separator, trimming each entry and then
	 * dropping empty ones; on Unix "a: :b" yields ["a", "b"].
	 */
	private static final Splitter pathSplitter = Splitter.on(File.pathSeparatorChar).omitEmptyStrings().trimResults();

	// Setups:
	private final ClientScanGatherer clientScanGatherer;
	/**
	 * The main gatherer serves the file-system pass, the other two serve the fingerprint and
	 * string-search passes; the configure methods reset their filters for each URI, but other
	 * settings stay on the same instance from one URI to the next.
	 */
	private final ClientScanGatherer clientFingerprintScanGatherer;
	private final ClientScanGatherer clientStringSearchScanGatherer;
	private final RestApiFactory scannerApiFactory;
	private final ScanReporter scanReporter;
	private final ScanClientSettings scanClientSettings;

	// State variables:
	private IScannerClient scannerApi;
	/**
	 * Both clients stay null in dry-run write mode; execute creates them only when it will talk to
	 * the server.
	 */
	private IUploadApi uploadApi;
	/**
	 * Set true after each finished pass and set false again just before a string-search pass, so a
	 * shutdown during that pass still reports the scan as stopped.
	 */
	private boolean reachedGoal = false;
	/**
	 * The scan that the current pass works on; executeSingleScan clears it, createScan replaces
	 * it, and the chunk callbacks, submissions and status updates read its id.
	 */
	private ScanView theScan;

	/**
	 * Instantiate with starting arguments.
	 */
	public ScanClient() {
		// Boolean.valueOf yields true only for "true" in any letter case, so an unset or
		// misspelled property falls back to false, apart from the defaults of "true" given here
		// for binary and source hashes.
		final boolean md5 = Boolean.valueOf(System.getProperty("blackduck.scan.cli.collect.md5", "false"));
		final boolean sha1 = Boolean.valueOf(System.getProperty("blackduck.scan.cli.collect.binary", "true"));
		final boolean cleanSha1 = Boolean.valueOf(System.getProperty("blackduck.scan.cli.collect.source", "true"));
		// Allowed lists from system properties; execute may later replace them with the
		// command-line lists and then narrows them by individualFileMatching.
		final String[] binaryAllowedList = ScanApiUtil.getPropertyAsArray("blackduck.scan.cli.binaryAllowedList");
		final String[] sourceAllowedList = ScanApiUtil.getPropertyAsArray("blackduck.scan.cli.sourceAllowedList");
		logger.info("From env: binaryAllowedList: {}", Arrays.asList(binaryAllowedList));
		logger.info("From env: sourceAllowedList: {}", Arrays.asList(sourceAllowedList));
		final boolean beNice = Boolean.valueOf(System.getProperty("blackduck.scan.cli.benice", "false"));
		final Version scannerVersion = Optional.ofNullable(ScanClient.class.getPackage().getImplementationVersion())
				.map(Version::parse)
				.orElseGet(() -> new Version(0, 0, 0, 0));

		clientScanGatherer = ClientScanGatherer.getBuilder()
				.collectMd5(md5)
				.collectSha1(sha1)
				.collectCleanSha1(cleanSha1)
				.hashWhiteList(binaryAllowedList)
				.cleanHashWhiteList(sourceAllowedList)
				.beNice(beNice)
				.scannerVersion(scannerVersion)
				.build();

		// The fingerprint gatherer always collects clean SHA-1 and always runs with beNice set,
		// whatever the system properties say.
		clientFingerprintScanGatherer = ClientScanGatherer.getBuilder()
				.collectCleanSha1(true)
				.beNice(true)
				.build();

		// The string-search gatherer collects SHA-1 and follows the benice property.
		clientStringSearchScanGatherer = ClientScanGatherer.getBuilder()
				.collectSha1(true)
				.beNice(beNice)
				.build();

		scannerApiFactory = new RestApiFactory();
		scanClientSettings = new ScanClientSettings();
		scanReporter = new ScanReporter();
	}

	/**
	 * Instantiate with starting arguments, a ScanGatherer and RestApi.
	 *
	 * @param clientScanGatherer
	 *            The ScanGatherer to use.
	 * @param scannerApiFactory
	 *            The RestApiFactory to use.
	 * @param scanReporter
	 *            The ScanReporter to use.
	 */
	public ScanClient(final ClientScanGatherer clientScanGatherer,
			final RestApiFactory scannerApiFactory, final ScanReporter scanReporter) {
		// Only the main gatherer is injected here; the fingerprint and string-search gatherers are
		// built with beNice alone and no hash settings.
		this.clientScanGatherer = clientScanGatherer;
		clientFingerprintScanGatherer = ClientScanGatherer.getBuilder().beNice(true).build();
		clientStringSearchScanGatherer = ClientScanGatherer.getBuilder().beNice(true).build();
		this.scannerApiFactory = scannerApiFactory;
		scanClientSettings = new ScanClientSettings();
		this.scanReporter = scanReporter;
	}

	/**
	 * Instantiate with starting arguments, three ClientScanGatherers, a
	 * RestApi, and a ScanReporter instance.
	 *
	 * @param clientScanGatherer
	 *            The ClientScanGatherer to use for regular snippet scans.
	 * @param clientFingerprintScanGatherer
	 *            The ClientScanGatherer to use for snippet fingerprint scans.
	 * @param clientStringSearchScanGatherer
	 *            The ClientScanGatherer to use for string search scans.
	 * @param scannerApiFactory
	 *            The RestApiFactory to use.
	 * @param scanReporter
	 *            The ScanReporter to use.
	 */
	public ScanClient(final ClientScanGatherer clientScanGatherer,
			final ClientScanGatherer clientFingerprintScanGatherer,
			final ClientScanGatherer clientStringSearchScanGatherer,
			final RestApiFactory scannerApiFactory,
			final ScanReporter scanReporter) {
		this.clientScanGatherer = clientScanGatherer;
		this.clientFingerprintScanGatherer = clientFingerprintScanGatherer;
		this.clientStringSearchScanGatherer = clientStringSearchScanGatherer;
		this.scannerApiFactory = scannerApiFactory;
		scanClientSettings = new ScanClientSettings();
		this.scanReporter = scanReporter;
	}

	/**
	 * @param args
	 *            the command-line arguments
	 */
	public static void main(final String[] args) {
		// The JVM exits with the status from scanNoExit, so the shutdown hook registered there
		// runs here as well, after a normal finish too.
		final int errorExistStatus = ScanClient.scanNoExit(args);
		System.exit(errorExistStatus);
	}

	/**
	 * Run the scan without invoking System.exit.
	 *
	 * @param args
	 *            the command-line arguments
	 * @return the error status
	 */
	public static int scanNoExit(final String[] args) {
		logger.debug("Starting requested scan");

		String javaVersion = System.getProperty("java.version");
		logger.debug("Determined runtime java version as: " + javaVersion);

		// ScanClient is closed by try-with-resources when the run returns or throws. The hook
		// stays registered afterwards, so it fires on Ctrl-C during a scan and also on the
		// System.exit in main; handleEarlyShutDown relies on reachedGoal to leave finished scans
		// alone in the second case.
		try (ScanClient scan = new ScanClient()) {
			Runtime.getRuntime().addShutdownHook(new Thread() {
				@Override
				public void run() {
					if (scan != null) {
						scan.handleEarlyShutDown();
					}
				}
			});
			return scan.runWithStatus(args);
		} catch (Exception e) {
			logger.error("ScanClient, exception from scan: ", e);
			System.err.println("ScanClient, exception from scan: " + e);
			return 1;
		}
	}

	/**
	 * In dry-run write mode the partly written container file is removed; online, a scan that was
	 * created but never finished a pass is reported to the server as ERROR with "Stopped By User".
	 * The second branch reads scannerApi, which is set whenever the mode is online and theScan is
	 * non-null.
	 */
	protected void handleEarlyShutDown() {
		if (scanClientSettings.isWriteDryRunFileOnly()) {
			scanReporter.removePartialScanContainer();
		} else if (!reachedGoal && theScan != null) {
			scannerApi.updateScanStatus(new ScanStatus(theScan.getId(),
					Status.ERROR, "Stopped By User", null, null, null));
		}
	}

	/**
	 * Run the scan with the specified arguments.
	 *
	 * @param args
	 *            the command-line arguments
	 * @return the error status
	 */
	public int runWithStatus(final String[] args) {
		// The raw arguments are stored before run parses them, so the settings hold them for the
		// rest of the run.
		scanClientSettings.setCommandLine(args);
		final int result = run(this, args).status();
		return result;
	}

	// Help message related methods:
	@Override
	protected void extendedUsage(final ExtendedUsageFormatter out) {
		// Each variable's description is read from the key "<name>.description"; a missing key
		// throws MissingResourceException while the help is printed.
		final String[] environmentVariables = new String[] { "BD_HUB_SCAN_PATH",
				"BD_HUB_NO_PROMPT", "BD_HUB_PASSWORD",
				"BD_HUB_CLIENTCERT_PASS", "BD_HUB_TOKEN" };
		// variable name left-justified and padded to a column, followed by
		// its description
		final String envVarPattern = " %-37s  %s";

		// The tab of 40 matches the row layout: one leading space, the name padded to 37 columns
		// and two spaces make 40 columns before each description.
		out.setTab(40);
		out.format("");
		out.format(bundle.getString("environmentVariables"));
		for (final String envVar : environmentVariables) {
			out.format(envVarPattern, envVar,
					bundle.getString(envVar + ".description"));
		}
	}

	// Initialization/construction methods:
	@Override
	@SuppressWarnings("static-access")
	protected Options options() {
		// Adds this tool's options to the base Tool options. Commons CLI's OptionBuilder keeps
		// pending settings in static state and clears them on create(), so every block must end
		// with create() before the next withLongOpt begins.
		logger.debug("Process options...");
		final Options options = super.options();

		// Options declared without hasArg are plain flags that take no value.
		OptionBuilder.withLongOpt("no-prompt");
		OptionBuilder.withDescription(bundle.getString("no-prompt.description"));
		options.addOption(OptionBuilder.create());

		OptionBuilder.withLongOpt("dryRunWriteDir");
		OptionBuilder.withArgName(bundle.getString("dryRunWriteDir.argName"));
		OptionBuilder.withDescription(bundle
				.getString("dryRunWriteDir.description"));
		OptionBuilder.hasArg();
		options.addOption(OptionBuilder.create());

		OptionBuilder.withLongOpt("statusWriteDir");
		OptionBuilder.withArgName(bundle.getString("statusWriteDir.argName"));
		OptionBuilder.withDescription(bundle
				.getString("statusWriteDir.description"));
		OptionBuilder.hasArg();
		options.addOption(OptionBuilder.create());

		OptionBuilder.withLongOpt("logDir");
		OptionBuilder.withArgName(bundle.getString("logDir.argName"));
		OptionBuilder.withDescription(bundle.getString("logDir.description"));
		OptionBuilder.hasArg();
		options.addOption(OptionBuilder.create());

		OptionBuilder.withLongOpt("name");
		OptionBuilder.withArgName(bundle.getString("name.argName"));
		OptionBuilder.withDescription(bundle.getString("name.description"));
		OptionBuilder.hasArg();
		options.addOption(OptionBuilder.create());

		OptionBuilder.withLongOpt("binaryAllowedList");
		OptionBuilder.withArgName(bundle.getString("binaryAllowedList.argName"));
		OptionBuilder.withDescription(bundle.getString("binaryAllowedList.description"));
		OptionBuilder.hasArg();
		options.addOption(OptionBuilder.create());

		OptionBuilder.withLongOpt("sourceAllowedList");
		OptionBuilder.withArgName(bundle.getString("sourceAllowedList.argName"));
		OptionBuilder.withDescription(bundle.getString("sourceAllowedList.description"));
		OptionBuilder.hasArg();
		options.addOption(OptionBuilder.create());

		OptionBuilder.withLongOpt("project");
		OptionBuilder.withArgName(bundle.getString("project.argName"));
		OptionBuilder.withDescription(bundle.getString("project.description"));
		OptionBuilder.hasArg();
		options.addOption(OptionBuilder.create());

		OptionBuilder.withLongOpt("release");
		OptionBuilder.withArgName(bundle.getString("release.argName"));
		OptionBuilder.withDescription(bundle.getString("release.description"));
		OptionBuilder.hasArg();
		options.addOption(OptionBuilder.create());

		OptionBuilder.withLongOpt("cloneFrom");
		OptionBuilder.withArgName(bundle.getString("cloneFrom.argName"));
		OptionBuilder.withDescription(bundle.getString("cloneFrom.description"));
		OptionBuilder.hasArg();
		options.addOption(OptionBuilder.create());

		OptionBuilder.withLongOpt("dryRunReadFile");
		OptionBuilder.withArgName(bundle.getString("dryRunReadFile.argName"));
		OptionBuilder.withDescription(bundle
				.getString("dryRunReadFile.description"));
		OptionBuilder.hasArg();
		options.addOption(OptionBuilder.create());

		// Maintenance options:
		OptionBuilder.withLongOpt("selfTest");
		OptionBuilder.withArgName(bundle.getString("selfTest.argName"));
		OptionBuilder.withDescription(bundle.getString("selfTest.description"));
		options.addOption(OptionBuilder.create());

		// Deprecated, no longer supported:
		OptionBuilder.withLongOpt("dependencyScan");
		OptionBuilder.withDescription(bundle
				.getString("dependencyScan.description"));
		options.addOption(OptionBuilder.create());

		OptionBuilder.withLongOpt("scheme");
		OptionBuilder.withArgName(bundle.getString("scheme.argName"));
		OptionBuilder.withDescription(bundle.getString("scheme.description"));
		OptionBuilder.hasArg();
		options.addOption(OptionBuilder.create());

		OptionBuilder.withLongOpt("individualFileMatching");
		OptionBuilder.withArgName(bundle.getString("individualFileMatching.argName"));
		OptionBuilder.withDescription(bundle.getString("individualFileMatching.description"));
		OptionBuilder.hasArg();
		options.addOption(OptionBuilder.create());

		OptionBuilder.withLongOpt("host");
		OptionBuilder.withArgName(bundle.getString("host.argName"));
		OptionBuilder.withDescription(bundle.getString("host.description"));
		OptionBuilder.hasArg();
		options.addOption(OptionBuilder.create());

		OptionBuilder.withLongOpt("port");
		OptionBuilder.withArgName(bundle.getString("port.argName"));
		OptionBuilder.withDescription(bundle.getString("port.description"));
		OptionBuilder.hasArg();
		options.addOption(OptionBuilder.create());

		OptionBuilder.withLongOpt("context");
		OptionBuilder.withArgName(bundle.getString("context.argName"));
		OptionBuilder.withDescription(bundle.getString("context.description"));
		OptionBuilder.hasArg();
		options.addOption(OptionBuilder.create());

		OptionBuilder.withLongOpt("username");
		OptionBuilder.withArgName(bundle.getString("username.argName"));
		OptionBuilder.withDescription(bundle.getString("username.description"));
		OptionBuilder.hasArg();
		options.addOption(OptionBuilder.create());

		OptionBuilder.withLongOpt("password");
		OptionBuilder.withArgName(bundle.getString("password.argName"));
		OptionBuilder.withDescription(bundle.getString("password.description"));
		// hasOptionalArg lets --password appear with or without a value; initialize rejects any
		// value other than "--", so the option only asks for a prompt.
		OptionBuilder.hasOptionalArg();
		options.addOption(OptionBuilder.create());

		OptionBuilder.withLongOpt("insecure");
		OptionBuilder.withDescription(bundle.getString("insecure.description"));
		options.addOption(OptionBuilder.create());

		OptionBuilder.withLongOpt("tlskey");
		OptionBuilder.withArgName(bundle.getString("tlskey.argName"));
		OptionBuilder.withDescription(bundle.getString("tlskey.description"));
		OptionBuilder.hasArg();
		options.addOption(OptionBuilder.create());

		OptionBuilder.withLongOpt("tlscert");
		OptionBuilder.withArgName(bundle.getString("tlscert.argName"));
		OptionBuilder.withDescription(bundle.getString("tlscert.description"));
		OptionBuilder.hasArg();
		options.addOption(OptionBuilder.create());

		// A flag with no value; initialize checks only whether it is present.
		OptionBuilder.withLongOpt("tlscertpass");
		OptionBuilder
				.withDescription(bundle.getString("tlscertpass.description"));
		options.addOption(OptionBuilder.create());

		OptionBuilder.withLongOpt("baseDir");
		OptionBuilder.withArgName(bundle.getString("baseDir.argName"));
		OptionBuilder.withDescription(bundle.getString("baseDir.description"));
		OptionBuilder.hasArg();
		options.addOption(OptionBuilder.create());

		// May be repeated; getOptionValues in initialize returns every given pattern.
		OptionBuilder.withLongOpt("exclude");
		OptionBuilder.withArgName(bundle.getString("exclude.argName"));
		OptionBuilder.withDescription(bundle.getString("exclude.description"));
		OptionBuilder.hasArg();
		options.addOption(OptionBuilder.create());

		OptionBuilder.withLongOpt("exclude-from");
		OptionBuilder.withArgName(bundle.getString("exclude-from.argName"));
		OptionBuilder
				.withDescription(bundle.getString("exclude-from.description"));
		OptionBuilder.hasArg();
		options.addOption(OptionBuilder.create());

		OptionBuilder.withLongOpt("max-request-body-size");
		OptionBuilder.withArgName(bundle.getString("max-request-body-size.argName"));
		OptionBuilder.withDescription(bundle.getString("max-request-body-size.description"));
		OptionBuilder.hasArg();
		options.addOption(OptionBuilder.create());

		OptionBuilder.withLongOpt("max-update-size");
		OptionBuilder.withArgName(bundle.getString("max-update-size.argName"));
		OptionBuilder.withDescription(bundle.getString("max-update-size.description"));
		OptionBuilder.hasArg();
		options.addOption(OptionBuilder.create());

		// The three snippet flags take no value; initialize rejects --snippet-matching combined
		// with either of the other two.
		OptionBuilder.withLongOpt("snippet-matching");
		OptionBuilder.withArgName(bundle.getString("snippet-matching.argName"));
		OptionBuilder
				.withDescription(bundle.getString("snippet-matching.description"));
		options.addOption(OptionBuilder.create());

		OptionBuilder.withLongOpt("snippet-matching-only");
		OptionBuilder.withArgName(bundle.getString("snippet-matching-only.argName"));
		OptionBuilder
				.withDescription(bundle.getString("snippet-matching-only.description"));
		options.addOption(OptionBuilder.create());

		OptionBuilder.withLongOpt("snippet-matching-all-source");
		OptionBuilder.withArgName(bundle.getString("snippet-matching-all-source.argName"));
		OptionBuilder
				.withDescription(bundle.getString("snippet-matching-all-source.description"));
		options.addOption(OptionBuilder.create());

		OptionBuilder.withLongOpt("full-snippet-scan");
		OptionBuilder.withArgName(bundle.getString("full-snippet-scan.argName"));
		OptionBuilder.withDescription(bundle.getString("full-snippet-scan.description"));
		options.addOption(OptionBuilder.create());

		OptionBuilder.withLongOpt("upload-source");
		OptionBuilder.withArgName(bundle.getString("upload-source.argName"));
		OptionBuilder.withDescription(bundle.getString("upload-source.description"));
		options.addOption(OptionBuilder.create());

		OptionBuilder.withLongOpt("license-search");
		OptionBuilder.withArgName(bundle.getString("license-search.argName"));
		OptionBuilder.withDescription(bundle.getString("license-search.description"));
		options.addOption(OptionBuilder.create());

		OptionBuilder.withLongOpt("copyright-search");
		OptionBuilder.withArgName(bundle.getString("copyright-search.argName"));
		OptionBuilder.withDescription(bundle.getString("copyright-search.description"));
		options.addOption(OptionBuilder.create());

		// Minutes that isScanCompleted waits for the file-system scan; initialize uses 30 when it
		// is absent and rejects values below 1.
		OptionBuilder.withLongOpt("fs-wait-time");
		OptionBuilder.withArgName(bundle.getString("fs-wait-time.argName"));
		OptionBuilder
				.withDescription(bundle.getString("fs-wait-time.description"));
		OptionBuilder.hasArg();
		options.addOption(OptionBuilder.create());

		OptionBuilder.withLongOpt("matchConfidenceThreshold");
		OptionBuilder.withArgName(bundle.getString("matchConfidenceThreshold.argName"));
		OptionBuilder.withDescription(bundle.getString("matchConfidenceThreshold.description"));
		OptionBuilder.hasArg();
		options.addOption(OptionBuilder.create());

		OptionBuilder.withLongOpt("signature-generation");
		OptionBuilder.withDescription(bundle.getString("signature-generation.description"));
		options.addOption(OptionBuilder.create());

		logger.debug("Set #{} options.", options.getOptions().size());
		return options;
	}

	@Override
	protected void initialize(final CommandLine commandLine) throws Exception {
		// The base options are processed first, before this tool reads its own.
		super.initialize(commandLine);

		if (!logger.isWarnEnabled()) {
			// Reduce console output to warnings, configuration may still
			// override/use to full application settings.
			Configurator.setLevel(
					LogManager.getLogger(getClass()).getName(), Level.WARN);
		}

		// Checks the root logger, so debug configured for any other logger does not trigger the
		// warning.
		if (LoggerFactory.getLogger("ROOT").isDebugEnabled()) {
			logger.warn(" ** RUNNING IN DEBUG MODE ** ");
			logger.warn(" Running in debug mode produces significant runtime overhead and");
			logger.warn(" should only be used to diagnose abnormal behavior. Unless directed");
			logger.warn(" by Black Duck Support, consider using --verbose instead.");
		}

		// Get target file:
		final ImmutableSet.Builder<URI> builder = ImmutableSet.builder();
		// Targets come from the positional arguments plus BD_HUB_SCAN_PATH; ImmutableSet keeps the
		// first-seen order and drops repeats, so a path given both ways that resolves to the same
		// URI is scanned once.
		for (final String root : commandLine.getArgs()) {
			// Skip empty arguments
			if (root == null || "".equals(root)) {
				continue;
			}
			builder.add(ScanUtil.resolveRoot(root));
		}
		for (final String root : pathSplitter.split(Strings.nullToEmpty(System.getenv("BD_HUB_SCAN_PATH")))) {
			builder.add(ScanUtil.resolveRoot(root));
		}
		scanClientSettings.setFileUriSet(builder.build());

		// Don't prompt if requested by option or environment
		final boolean noPrompt = OptionalConfig.flag(commandLine, "no-prompt", OptionalConfig.defaultValue("true")).orEnv("BD_HUB_NO_PROMPT").isTruthy();
		// noPrompt is true when the --no-prompt flag is given or BD_HUB_NO_PROMPT is truthy, and
		// it decides below whether --password is an error.
		scanClientSettings.setNoPrompt(noPrompt);

		// A dry-run read cannot be combined with project or release mapping; the check runs before
		// any setting is stored.
		if (commandLine.hasOption("dryRunReadFile") && (commandLine.hasOption("project") || commandLine.hasOption("release"))) {
			throw new UsageException(CLI_MESSAGES.getString("error.cannotMapProjectOnRead"));
		}

		// Capture command line arguments for host:
		scanClientSettings.setName(OptionalConfig.option(commandLine, "name").or("Unspecified Value For Name").get());
		// String.split on commas keeps inner empty entries and drops trailing ones: "a,,b" gives
		// ["a", "", "b"] and "a,b," gives ["a", "b"].
		if (commandLine.hasOption("binaryAllowedList")) {
			scanClientSettings.setHashWhiteList(OptionalConfig.option(commandLine, "binaryAllowedList").get().split(","));
		} else {
			// An empty array here tells execute to keep the lists that the constructor read from
			// system properties.
			scanClientSettings.setHashWhiteList(NO_VALUE);
		}
		if (commandLine.hasOption("sourceAllowedList")) {
			scanClientSettings.setCleanHashWhiteList(OptionalConfig.option(commandLine, "sourceAllowedList").get().split(","));
		} else {
			scanClientSettings.setCleanHashWhiteList(NO_VALUE);
		}
		// Absent options store fixed placeholder text rather than null.
		scanClientSettings.setProject(OptionalConfig.option(commandLine, "project").or("Unspecified Value For Project").get());
		scanClientSettings.setRelease(OptionalConfig.option(commandLine, "release").or("Unspecified Value For Release").get());
		// cloneFrom stays null when absent, which later makes executeSingleScan skip the
		// project-version clone.
		scanClientSettings.setCloneFrom(OptionalConfig.option(commandLine, "cloneFrom").orNull());
		scanClientSettings.setDryRunReadFile(OptionalConfig.option(commandLine, "dryRunReadFile").or("No dry run file.").get());
		scanClientSettings.setDryRunWriteDir(OptionalConfig.option(commandLine, "dryRunWriteDir").or("No dry run file.").get());
		scanClientSettings.setStatusWriteDir(OptionalConfig.option(commandLine, "statusWriteDir").or("No status file.").get());
		scanClientSettings.setLogDir(OptionalConfig.option(commandLine, "logDir").or("Unspecified Value").get());

		// The reporter's output folders come from the settings just filled; the placeholder text
		// is stored when an option is absent.
		scanReporter.setDataRootDir(scanClientSettings.getDryRunWriteDir());
		scanReporter.setStatusRootDir(scanClientSettings.getStatusWriteDir());
		scanReporter.setLogRootDir(scanClientSettings.getLogDir());
		scanReporter.setDataRootDir(scanClientSettings.getDryRunWriteDir());
		scanReporter.setLogRootDir(scanClientSettings.getLogDir());

		// Only the flag's presence counts; the default value supplied here is not consulted.
		final OptionalConfig selfTestOp = OptionalConfig.flag(commandLine, "selfTest", OptionalConfig.defaultValue("false"));
		scanClientSettings.setSelfTest(Boolean.valueOf(selfTestOp.isPresent()));
		// When set, execute runs executeSignatureGeneration instead of executeSingleScan for each
		// URI.
		scanClientSettings.setSignatureGeneration(commandLine.hasOption("signature-generation"));

		// Warn about removed functionality
		if (OptionalConfig.flag(commandLine, "dependencyScan", OptionalConfig.defaultValue("true")).isTruthy()) {
			logger.warn(" ** DEPENDENCY SCAN IS NO LONGER SUPPORTED **");
			logger.warn(" The '--dependencyScan' option will be unrecognized in future versions.");
		}

		// The scheme defaults to https, and the port default follows it: "https" in any letter
		// case gives 443, and any other scheme, such as http, gives 80.
		scanClientSettings.setScheme(OptionalConfig.option(commandLine, "scheme").or("https").get());
		scanClientSettings.setIndividualFileMatching(OptionalConfig.option(commandLine, "individualFileMatching").or("none").get().toLowerCase());
		scanClientSettings.setHost(OptionalConfig.option(commandLine, "host").or("localhost").get());
		scanClientSettings.setPort(OptionalConfig.option(commandLine, "port").or(scanClientSettings.getScheme().equalsIgnoreCase("https") ? "443" : "80").get());
		scanClientSettings.setContext(OptionalConfig.option(commandLine, "context").orNull());
		scanClientSettings.setTlsInsecure(OptionalConfig.flag(commandLine, "insecure", OptionalConfig.defaultValue("true")).isTruthy());
		scanClientSettings.setTlsKey(OptionalConfig.option(commandLine, "tlskey").asExistingPath().orNull());
		scanClientSettings.setTlsCert(OptionalConfig.option(commandLine, "tlscert").asExistingPath().orNull());
		// Defaults to 0 when absent; executeSignatureGeneration passes the value on as a long.
		scanClientSettings.setMatchConfidenceThreshold(OptionalConfig.option(commandLine, "matchConfidenceThreshold").or(0).getInt());

		// With --tlscertpass no passphrase is stored here; otherwise BD_HUB_CLIENTCERT_PASS is
		// used only if it is set.
		if (commandLine.hasOption("tlscertpass")) {
			scanClientSettings.setTlsCertPass(null);
		} else {
			final OptionalConfig tlsCertPass = OptionalConfig.env("BD_HUB_CLIENTCERT_PASS");
			if (tlsCertPass.isPresent()) {
				scanClientSettings.setTlsCertPass(tlsCertPass.get());
			}
		}

		// Capture command line arguments for authentication:
		if (System.getenv("BD_HUB_TOKEN") != null) {
			// A token in BD_HUB_TOKEN wins over username and password: neither is stored, and
			// execute then takes the API-key branch.
			scanClientSettings.setApiKey(OptionalConfig.env("BD_HUB_TOKEN").get());
			if (commandLine.hasOption("username")) {
				logger.warn("Both API key and username provided - API keys are recommended, ignoring username");
			}
		} else {
			// "none" is a sentinel; execute throws usernameMissing when no token or client
			// certificate is used and the username is still "none".
			scanClientSettings.setUsername(OptionalConfig.option(commandLine, "username").or("none").get());

			// Resolution: without --password, BD_HUB_PASSWORD or "none" is used; --password with
			// no-prompt is a usage error because a prompt would be needed; --password otherwise
			// keeps "none", which makes execute ask for the password later.
			OptionalConfig password = OptionalConfig.defaultValue("none");
			if (!commandLine.hasOption("password")) {
				password = OptionalConfig.env("BD_HUB_PASSWORD").or(password);
			} else if (noPrompt) {
				throw new UsageException(CLI_MESSAGES.getString("error.interactiveConflict.password"));
			} else {
				/*
				 * Reject a value given to --password; the password itself must come from the environment or the
				 * interactive prompt.
				 */
				String suppliedPassword = commandLine.getOptionValue("password");
				// A value of "--" is tolerated; any other non-empty value is rejected.
				if (!Strings.isNullOrEmpty(suppliedPassword) && !"--".equals(suppliedPassword)) {
					throw new UsageException("The --password option does not accept a value, use the BD_HUB_PASSWORD environment variable instead");
				}
			}
			scanClientSettings.setPassword(password.get());
		}

		// At least one target is required unless a self-test or a dry-run read supplies the input.
		if (scanClientSettings.getFileUriSet().isEmpty()
				&& !scanClientSettings.isSelfTest() && !scanClientSettings.readFromDryRunFile()) {
			// Scan target does not exist:
			throw new UsageException(CLI_MESSAGES.getString("error.scanTargetMissing"));
		}

		// A self-test always writes its data under java.io.tmpdir/scan.cli, overriding
		// --dryRunWriteDir.
		if (scanClientSettings.isSelfTest()) {
			scanReporter.setDataRootDir(System.getProperty("java.io.tmpdir")
					+ File.separator + "scan.cli");
		}

		// Commons CLI returns null rather than an empty array when an option is absent, so both
		// methods can receive null.
		scanClientSettings.addExcludePatterns(commandLine.getOptionValues("exclude"));
		scanClientSettings.addExcludeFromFiles(commandLine.getOptionValues("exclude-from"));

		// The fallback strings are the system-property defaults read at class load.
		scanClientSettings.setMaxRequestBodySize(commandLine.getOptionValue("max-request-body-size", MAX_REQUEST_BODY_SIZE));
		scanClientSettings.setMaxUpdateSize(commandLine.getOptionValue("max-update-size", MAX_UPDATE_SIZE));

		scanClientSettings.setSnippetMatching(OptionalConfig.flag(commandLine, "snippet-matching", OptionalConfig.defaultValue("true")).isTruthy());
		scanClientSettings.setSnippetMatchingOnly(OptionalConfig.flag(commandLine, "snippet-matching-only", OptionalConfig.defaultValue("true")).isTruthy());
		scanClientSettings.setSnippetMatchingAllSource(OptionalConfig.flag(commandLine, "snippet-matching-all-source", OptionalConfig.defaultValue("true")).isTruthy());
		scanClientSettings.setUploadSource(OptionalConfig.flag(commandLine, "upload-source", OptionalConfig.defaultValue("true")).isTruthy());
		scanClientSettings.setLicenseSearch(OptionalConfig.flag(commandLine, "license-search", OptionalConfig.defaultValue("true")).isTruthy());
		scanClientSettings.setCopyrightSearch(OptionalConfig.flag(commandLine, "copyright-search", OptionalConfig.defaultValue("true")).isTruthy());

		// The snippet modes are exclusive: --snippet-matching together with
		// --snippet-matching-only or --snippet-matching-all-source fails, and the message is
		// formatted with all three option names.
		if (scanClientSettings.isSnippetMatching() && (scanClientSettings.isSnippetMatchingOnly() || scanClientSettings.isSnippetMatchingAllSource())) {
			throw new UsageException(
					new MessageFormat(CLI_MESSAGES.getString("error.snippetMatching")).format(new Object[]{"snippet-matching", "snippet-matching-only", "snippet-matching-all-source"}));
		}

		scanClientSettings.setFullSnippetScan(OptionalConfig.flag(commandLine, "full-snippet-scan", OptionalConfig.defaultValue("true")).isTruthy());

		// --full-snippet-scan needs at least one snippet mode to act on.
		if (scanClientSettings.isFullSnippetScan() && !scanClientSettings.isSnippetMatching() && !scanClientSettings.isSnippetMatchingOnly()
				&& !scanClientSettings.isSnippetMatchingAllSource()) {
			throw new UsageException(CLI_MESSAGES.getString("error.fullSnippetScanOnly"));
		}

		// --upload-source needs a snippet or string-search pass to upload from; with none of those
		// five flags set it is a usage error.
		if (scanClientSettings.isUploadSource()
				&& !scanClientSettings.isSnippetMatching()
				&& !scanClientSettings.isSnippetMatchingOnly()
				&& !scanClientSettings.isSnippetMatchingAllSource()
				&& !scanClientSettings.isLicenseSearch()
				&& !scanClientSettings.isCopyrightSearch()) {
			throw new UsageException(CLI_MESSAGES.getString("error.uploadSource"));
		}

		// Chunking is disabled when the "bds-disable-scan-graph" profile is active.
		scanClientSettings.setChunking(!Splitter.on(',').omitEmptyStrings().trimResults()
				.splitToList(System.getProperty("spring.profiles.active", ""))
				.contains("bds-disable-scan-graph"));

		// A value below 1 throws IllegalArgumentException, and any IllegalArgumentException raised
		// while reading the value, such as NumberFormatException for text, is turned into the same
		// usage error naming fs-wait-time.
		try {
			int fsScanReadyWaitingTime = OptionalConfig.option(commandLine, "fs-wait-time").or(30).getInt();
			if (fsScanReadyWaitingTime < 1) {
				throw new IllegalArgumentException("fs-wait-time must be greater than 0.");
			}
			scanClientSettings.setFsScanReadyWaitingPeriod(fsScanReadyWaitingTime);
		} catch (IllegalArgumentException iex) {
			throw new UsageException(new MessageFormat(CLI_MESSAGES.getString("error.fsScanReadyWaitingTime"))
					.format(new Object[]{"fs-wait-time"}));
		}
	}

	// Scanning methods:
	@Override
	protected ExitStatus execute() throws Exception {
		// Configures the main gatherer, connects when online, then runs the passes for each URI
		// and returns the folded exit status. The finally block writes the log and status reports
		// even when an exception escapes, using whatever results have been collected so far.
		logger.info("Start scan loop: {}...", scanClientSettings);
		// Keeps each URI's results in insertion order, so index 0 is the first pass recorded for
		// that URI, which the snippet and string-search loops inspect.
		LinkedListMultimap<URI, ScanExecResult> resultMap = LinkedListMultimap.create();
		// Stays null until a pass fails or a dry-run read sets it; null at the end means SUCCESS.
		ExitStatus errorExistStatus = null;
		try {

			if (scanClientSettings.isSelfTest()) {
				System.out.println("Self-testing signature version "
						+ clientScanGatherer.getSignatureVersion());
			}

			logger.info("Individual File Matching Detected: {}...", scanClientSettings.getIndividualFileMatching());

			// Command-line lists override the constructor's lists only when they are non-empty.
			if (scanClientSettings.getHashWhiteList().length > 0) {
				clientScanGatherer.setHashWhiteList(scanClientSettings.getHashWhiteList());
			}
			if (scanClientSettings.getCleanHashWhiteList().length > 0) {
				clientScanGatherer.setCleanHashWhiteList(scanClientSettings.getCleanHashWhiteList());
			}

			// Final narrowing: "all" allows everything in both lists, "source" clears the binary
			// list, "binary" clears the source list, "both" keeps both as they are, and anything
			// else clears both. Because the default is "none", --binaryAllowedList has no effect
			// unless individualFileMatching is binary, both or all.
			switch (scanClientSettings.getIndividualFileMatching()) {
				case INDIVIDUAL_FILE_MATCHING_ALL :
					clientScanGatherer.setHashWhiteList(REGEX_STAR);
					clientScanGatherer.setCleanHashWhiteList(REGEX_STAR);
					break;
				case INDIVIDUAL_FILE_MATCHING_SOURCE :
					clientScanGatherer.setHashWhiteList(NO_VALUE);
					break;
				case INDIVIDUAL_FILE_MATCHING_BINARY :
					clientScanGatherer.setCleanHashWhiteList(NO_VALUE);
					break;
				case INDIVIDUAL_FILE_MATCHING_BOTH :
					break;
				case INDIVIDUAL_FILE_MATCHING_NONE :
				default :
					// Treat any other value as no individual file matching.
					clientScanGatherer.setHashWhiteList(NO_VALUE);
					clientScanGatherer.setCleanHashWhiteList(NO_VALUE);
					break;
			}

			logger.info("Finalized sha1 white list: {}...", Arrays.asList(clientScanGatherer.getHashWhiteList()));
			logger.info("Finalized clean sha1 white list: {}...", Arrays.asList(clientScanGatherer.getCleanHashWhiteList()));

			// Read scan name, if specified
			final Optional<String> optionalName = determineName();
			clientScanGatherer.setName(optionalName);

			// Project and release reach the gatherer only when both are given; one of them alone
			// is ignored here.
			if (scanClientSettings.isProjectSpecified() || scanClientSettings.isReleaseSpecified()) {
				if (scanClientSettings.isProjectSpecified() && scanClientSettings.isReleaseSpecified()) {
					clientScanGatherer.setProject(scanClientSettings.getProject());
					clientScanGatherer.setRelease(scanClientSettings.getRelease());
				}
			}

			// Online setup, with credentials tried in this order: TLS client certificate, username
			// and password when there is no API key, then the API key.
			if (!scanClientSettings.isWriteDryRunFileOnly()) {
				logger.info("Initialize client for {}:{}", scanClientSettings.getHost(), scanClientSettings.getPort());
				scannerApiFactory.useHandler(scanClientSettings.getHandler());
				if (scanClientSettings.isTlsClientAuth()) {
					scannerApi = scannerApiFactory.getAuthenticatedScannerApi(scanClientSettings.getHost(), scanClientSettings.getPort(),
							scanClientSettings.getContext(), scanClientSettings.getTlsKey(), scanClientSettings.getTlsCert(), scanClientSettings.getTlsCertProtection());
				} else if (scanClientSettings.getApiKey() == null) {
					if (scanClientSettings.getUsername().equals("none")) {
						throw ScanCliException.usernameMissing();
					}
					// The password is sought first from PASSWORD_CALLBACK, cleared once read; then
					// from the console when one exists and echo is off; otherwise a warning is
					// logged and an empty password is used. System.console() returns null when the
					// process has no interactive terminal.
					if (StringUtils.isEmpty(scanClientSettings.getPassword()) || scanClientSettings.getPassword().equals("none")) {
						char[] password = ScanClientSettings.PASSWORD_CALLBACK.getPassword();
						if (password != null) {
							ScanClientSettings.PASSWORD_CALLBACK.clearPassword();
						} else {
							final Console cons = System.console();
							if (cons != null && !ScanClientSettings.PASSWORD_CALLBACK.isEchoOn()) {
								password = cons.readPassword(ScanClientSettings.PASSWORD_CALLBACK.getPrompt());
							} else {
								logger.warn("Unable to read password");
								password = new char[0];
							}
						}
						scanClientSettings.setPassword(new String(password));
					}
					scannerApi = scannerApiFactory.getAuthenticatedScannerApi(scanClientSettings.getScheme(), scanClientSettings.getHost(), scanClientSettings.getPort(),
							scanClientSettings.getContext(), scanClientSettings.getUsername(), scanClientSettings.getPassword());
				} else {
					scannerApi = scannerApiFactory.getAuthenticatedScannerApi(scanClientSettings.getScheme(), scanClientSettings.getHost(), scanClientSettings.getPort(),
							scanClientSettings.getContext(), scanClientSettings.getApiKey());
				}

				// uploadApi wraps the scanner client with the request-size limits; the chunk
				// callbacks and submissions rely on it being non-null in online mode.
				uploadApi = new UploadApi(scannerApi, scanClientSettings.getMaxRequestBodySize(), scanClientSettings.getMaxUpdateSize());
			}
			// A dry-run read is a single pass with no URI or name; its result is stored under a
			// placeholder key so the reports include it, and its status is used directly.
			if (scanClientSettings.readFromDryRunFile()) {
				final ScanExecResult lastResult = executeSingleScan(null, null);
				logger.info("ScanExecResult: {}", lastResult);
				resultMap.put(new URI("http://dummy"), lastResult);
				errorExistStatus = lastResult.getResult();
			} else {
				final Set<URI> uris = determineUrisToScan();
				final String name = optionalName.orElse(null);
				// Snippet-only mode skips the file-system pass entirely; otherwise each URI gets
				// either signature generation or a normal scan.
				if (!scanClientSettings.isSnippetMatchingOnly()) {
					for (URI uri : uris) {
						final ScanExecResult lastResult = scanClientSettings.isSignatureGeneration()
								? executeSignatureGeneration(uri, name) : executeSingleScan(uri, name);
						logger.info("ScanExecResult: {}", lastResult);
						resultMap.put(uri, lastResult);
						errorExistStatus = determineErrorExitStatus(errorExistStatus, lastResult);
						reachedGoal = true;
					}
				}
				// The snippet loop runs only online; readFromDryRunFile is already false in this
				// branch.
				if ((scanClientSettings.isSnippetMatching() || scanClientSettings.isSnippetMatchingOnly() || scanClientSettings.isSnippetMatchingAllSource()) && !scanClientSettings.readFromDryRunFile()
						&& !scanClientSettings.isWriteDryRunFileOnly()) {
					for (URI uri : uris) {
						boolean isScanCompleted = false;
						// && binds tighter than ||, so this reads snippetMatching OR (allSource
						// AND NOT only). In those modes the first pass must have succeeded and the
						// server must report it COMPLETE. With --snippet-matching-only the block
						// is skipped, isScanCompleted stays false, and the next check lets the
						// pass run at once.
						if (scanClientSettings.isSnippetMatching() || scanClientSettings.isSnippetMatchingAllSource() && !scanClientSettings.isSnippetMatchingOnly()) {
							if (!ExitStatus.SUCCESS.equals(resultMap.get(uri).get(0).getResult())) {
								continue;
							}
							final UUID scanId = resultMap.get(uri).get(0).getScanResult().getId();
							isScanCompleted = isScanCompleted(scanId);
						}

						if (!scanClientSettings.isSnippetMatchingOnly() && !isScanCompleted) {
							continue;
						}
						logger.info("Starting calculation of fingerprints for snippet scan files...");
						final ScanExecResult lastResult = executeSingleFingerprintScan(uri, name);
						logger.info("FingerprintScanExecResult : {}", lastResult);
						resultMap.put(uri, lastResult);
						errorExistStatus = determineErrorExitStatus(errorExistStatus, lastResult);
						reachedGoal = true;
					}
				}

				// String search needs a successful first pass that the server reports COMPLETE;
				// reachedGoal is cleared during the pass so that a shutdown then marks the scan
				// ERROR.
				if ((scanClientSettings.isLicenseSearch() || scanClientSettings.isCopyrightSearch())
						&& !scanClientSettings.readFromDryRunFile() && !scanClientSettings.isWriteDryRunFileOnly()) {
					for (URI uri : uris) {
						if (!ExitStatus.SUCCESS.equals(resultMap.get(uri).get(0).getResult())) {
							continue;
						}
						final UUID scanId = resultMap.get(uri).get(0).getScanResult().getId();
						boolean isScanCompleted = isScanCompleted(scanId);
						if (isScanCompleted) {
							reachedGoal = false;
							final ScanExecResult lastResult = executeSingleStringSearchScan(uri, name);
							logger.info("StringSearchScanExecResult : {}", lastResult);
							resultMap.put(uri, lastResult);
							errorExistStatus = determineErrorExitStatus(errorExistStatus, lastResult);
							reachedGoal = true;
						}
					}
				}
			}
		} finally {
			if (scanClientSettings.isLogDirSpecified()) {
				scanReporter.reportResultLog(resultMap.values());
			}
			if (scanClientSettings.isStatusDirSpecified()) {
				scanReporter.reportResultStatus(resultMap.values());
			}
		}
		if (errorExistStatus != null) {
			return errorExistStatus;
		}

		return ExitStatus.SUCCESS;
	}

	/**
	 * Polls the scan summary every 30 seconds until the summary is missing, its status is done, or
	 * fs-wait-time minutes have passed; with the default 30 that is roughly one request every 30
	 * seconds for 30 minutes. It returns true only when a summary exists with status COMPLETE, so
	 * a done status other than COMPLETE gives false. InterruptedException from the sleep
	 * propagates.
	 */
	private boolean isScanCompleted(final UUID scanId) throws InterruptedException {
		logger.info("Checking FS scan status before running snippet scan: {}", scanId);
		final Instant start = Instant.now();
		Optional<ScanSummaryView> optionalScanSummary = Optional.empty();
		boolean isWaitingTimePassed = false;
		while (true) {
			// The deadline is checked before each fetch, so the last request is made after the
			// wait period has passed and its status still counts.
			isWaitingTimePassed = Instant.now().isAfter(start.plus(scanClientSettings.getFsScanReadyWaitingPeriod(), ChronoUnit.MINUTES));
			optionalScanSummary = scannerApi.getSummary(scanId);
			if (!optionalScanSummary.isPresent() || optionalScanSummary.get().getStatus().isDone() || isWaitingTimePassed) {
				break;
			}
			Thread.sleep(30000L);
		}
		if (optionalScanSummary.isPresent()) {
			if (isWaitingTimePassed) {
				logger.warn("FS scan {} was found, scan status is {}, but FS scan waiting period was surpassed. Consider increasing {} option, current value is {}",
						scanId, optionalScanSummary.get().getStatus(), "fs-wait-time", scanClientSettings.getFsScanReadyWaitingPeriod());
			} else {
				logger.info("FS scan {} was found, scan status is {} ", scanId, optionalScanSummary.get().getStatus());
			}
		} else {
			logger.info("FS scan {} was not found", scanId);
		}
		return optionalScanSummary.isPresent() && optionalScanSummary.get().getStatus().equals(Status.COMPLETE);
	}

	/**
	 * Successes never change the status, the first failure is kept, a repeat of the same failure
	 * keeps it, and a different failure collapses to FAILURE: NO_HOST then NO_HOST stays NO_HOST,
	 * while NO_HOST then IO_ERROR becomes FAILURE.
	 */
	private ExitStatus determineErrorExitStatus(final ExitStatus currentStatus, final ScanExecResult lastResult) {
		ExitStatus result = currentStatus;
		if (!lastResult.getResult().equals(ExitStatus.SUCCESS)) {
			if (currentStatus == null) {
				result = lastResult.getResult();
			} else if (!currentStatus.equals(lastResult.getResult())) {
				result = ExitStatus.FAILURE;
			}
		}
		return result;
	}

	/**
	 * Maps each exception to an exit status and logs a localized message; unmatched types go to
	 * the base Tool handler. Connection failures are told apart by the root cause, while the TLS
	 * branch checks only the direct cause.
	 */
	@Override
	protected ExitStatus handleException(final Exception exception) {
		final ExitStatus status;
		if (exception instanceof ScanCliException) {
			status = fail(exception, ((ScanCliException) exception).getExitStatus(), ((ScanCliException) exception).getLocalizedMessage(), ((ScanCliException) exception).getErrorArguments());
		} else if (exception instanceof RestException) {
			final HttpStatus s = ((RestException) exception).getHttpStatus();
			final RestErrorData e = ((RestException) exception).getRestErrorData();
			status = fail(s, e, exception);
		} else if (exception instanceof ResourceAccessException) {
			final Throwable rootCause = Throwables.getRootCause(exception);
			if (rootCause instanceof UnknownHostException) {
				status = fail(exception, ExitStatus.NO_HOST, CLI_MESSAGES.getString("error.unknownHost"), scanClientSettings.getHost());
			} else if (rootCause instanceof ConnectException) {
				status = fail(exception, ExitStatus.FAILURE, CLI_MESSAGES.getString("error.connectionFailure"), scanClientSettings.getHost(), scanClientSettings.getPort());
			} else if (exception.getCause() instanceof SSLException) {
				if (exception.getCause() instanceof SSLHandshakeException) {
					// The certificate-path failure is recognised by its simple class name, so the
					// class itself is never referenced.
					if (rootCause.getClass().getSimpleName().equals("SunCertPathBuilderException")) {
						status = fail(exception, ExitStatus.FAILURE, CLI_MESSAGES.getString("error.tlsInvalidCertificate"));
					} else {
						status = fail(exception, ExitStatus.FAILURE, CLI_MESSAGES.getString("error.tlsHandshake"));
					}
				} else if (exception.getCause() instanceof SSLPeerUnverifiedException) { // ...extends
					// SSLException
					status = fail(exception, ExitStatus.FAILURE, CLI_MESSAGES.getString("error.tlsUnverifiedPeer"), scanClientSettings.getHost());
				} else {
					status = fail(exception, ExitStatus.FAILURE, CLI_MESSAGES.getString("error.unknownTlsProblem"), scanClientSettings.getHost());
				}
			} else {
				status = fail(exception, ExitStatus.IO_ERROR, CLI_MESSAGES.getString("error.unknownConnectionProblem"), scanClientSettings.getHost(), scanClientSettings.getPort());
			}
		} else if (exception instanceof HttpStatusCodeException) {
			// The HTTP exception is converted and handled again, landing in the RestException
			// branch.
			status = handleException(RestException.valueOf((HttpStatusCodeException) exception));
		} else if (exception instanceof NoSuchFileException || exception instanceof FileNotFoundException) {
			status = fail(exception, ExitStatus.NO_INPUT, CLI_MESSAGES.getString("error.noSuchFile"), exception.getMessage());
		} else {
			status = super.handleException(exception);
		}

		return status;
	}

	/**
	 * The message is the explicit text, else the exception's localized message, else a fixed
	 * fallback. In debug mode the exception is appended as the last argument, which SLF4J logs as
	 * the throwable with its stack trace instead of using it to fill a placeholder.
	 */
	private static ExitStatus fail(@Nullable final Throwable failure, final ExitStatus status, @Nullable final String message, final Object... args) {
		Objects.requireNonNull(status);

		final boolean debug = LoggerFactory.getLogger("ROOT").isDebugEnabled();

		// Determine the message:
		String msg = message != null ? message : failure != null ? failure.getLocalizedMessage() : null;
		if (Strings.isNullOrEmpty(msg)) {
			msg = "An unknown failure occured";
		}

		// Determine the arguments:
		Object[] arguments = args;
		if (debug && failure != null) {
			arguments = Arrays.copyOf(args, args.length + 1);
			arguments[args.length] = failure;
		}

		logger.error(msg, arguments);

		return status;
	}

	/**
	 * Builds "<server message or generic text> (<reason phrase>)", e.g. a 401 shows
	 * "(Unauthorized)", then adds the label for the error code on a new line with the error's
	 * arguments filling its placeholders; the exit status is derived from the numeric HTTP code.
	 */
	private static ExitStatus fail(final HttpStatus status, final RestErrorData error, final Throwable failure) {
		Objects.requireNonNull(status);
		Objects.requireNonNull(error);
		Objects.requireNonNull(failure);

		final boolean debug = LoggerFactory.getLogger("ROOT").isDebugEnabled();

		// Determine the message:
		final StringBuilder message = new StringBuilder();
		final List<Object> arguments = new ArrayList<>();

		if (error.getErrorMessage() != null) {
			// Error has an error message:
			message.append(error.getErrorMessage());
		} else {
			// Error does not have an error message:
			message.append(CLI_MESSAGES.getString("error.serverFailure"));
		}

		// Explain the HTTP status code:
		message.append(" ({})");
		arguments.add(status.getReasonPhrase());

		// Get the label of the error code, if present:
		if (error.getErrorCode() != null) {
			String label = "error." + error.getErrorCode();
			// When the bundle has no entry, the raw "error.<code>" key is shown as the label and a
			// warning is logged.
			try {
				label = CLI_MESSAGES.getString("error." + error.getErrorCode());
			} catch (final MissingResourceException ex) {
				logger.warn("Missing label for error code {}", error.getErrorCode());
			}

			// Format the error code:
			message.append(System.lineSeparator()).append(label);

			// Populate the arguments:
			if (error.getArguments() != null) {
				// Arguments follow the iteration order of the error's argument map, which must
				// match the placeholder order in the label.
				error.getArguments().values().forEach(arg -> arguments.add(arg));
			}
		}

		if (debug) {
			arguments.add(failure);
		}

		logger.error(message.toString(), arguments.toArray());

		return ExitStatus.forHttpStatus(status.value());
	}

	/**
	 * A name applies only when exactly one target is scanned; with two paths and --name set it
	 * logs a warning and returns empty, and a dry-run read always returns empty.
	 */
	private Optional<String> determineName() throws IOException {
		String resultName = null;
		if (!scanClientSettings.readFromDryRunFile()) {
			final String name = scanClientSettings.getName().orElse(null);
			final Set<URI> uris = determineUrisToScan();
			if (!uris.isEmpty()) {
				final int numberOfUris = uris.size();
				if (numberOfUris > 1) {
					if (org.apache.commons.lang3.StringUtils.isNotBlank(name)) {
						logger.warn(
								"The name setting is not supported for multiple scan paths and will be ignored. [Number of paths: {} | Name: {}].",
								numberOfUris, name);
					}
				} else {
					// name can be a valid scan name or blank
					resultName = name;
				}
			}
		}
		return Optional.ofNullable(resultName);
	}

	/**
	 * A self-test replaces the given targets with the self-test files in java.io.tmpdir.
	 */
	private Set<URI> determineUrisToScan() throws IOException {
		final Set<URI> uris;
		if (scanClientSettings.isSelfTest()) {
			final ImmutableSet.Builder<URI> builder = ImmutableSet.builder();
			for (final String file : SELF_TEST_FILES) {
				// Determine path to file in temp directory:
				final String root = System.getProperty("java.io.tmpdir")
						+ File.separator + file;
				final URI uri = ScanUtil.resolveRoot(root);
				builder.add(uri);
			}
			uris = builder.build();
		} else {
			uris = scanClientSettings.getFileUriSet();
		}
		return uris;
	}

	/**
	 * Creates its own server scan for the string-search pass, reads with the string-search
	 * gatherer and submits the matches. Any exception, including NoSuchElementException when the
	 * gatherer returns no string-search view, becomes a mapped status in the result;
	 * updateScanStatus then marks a created scan ERROR when the pass did not succeed.
	 */
	private ScanExecResult executeSingleStringSearchScan(final URI pathEntry, @Nullable final String name) throws Exception {
		final ScanExecResultBuilder scanExecResultBuilder = ScanExecResultBuilder.builder();
		scanExecResultBuilder.add(scanClientSettings);
		try {

			createScan(pathEntry, Optional.ofNullable(name), scanClientSettings.getProject(), scanClientSettings.getRelease(), "SG", scanExecResultBuilder);
			final ClientScanGatherer clientStringSearchScanGatherer = configureClientStringSearchScanGatherer(pathEntry);
			final ContainerViewContainer container = clientStringSearchScanGatherer.read(theScan);
			final StringSearchScanContainerView scanContainer = container.getStringSearchScanContainerView().get();
			scanExecResultBuilder.add(scanContainer);
			// Submission happens only when the gatherer reported no scan problem; otherwise the
			// problem travels in the container added to the result.
			if (scanContainer.getScanProblem() == null) {
				final Optional<UploadSourceScanContainerView> optionalUploadSourceScanContainer = container.getUploadSourceContainerView();
				final ScanView scanView = submitStringSearchScanContainer(scanContainer, optionalUploadSourceScanContainer);
				// Re-add the arguments if they were blown away by the update
				if (!theScan.getArguments().isEmpty()) {
					scanView.getArguments().putAll(theScan.getArguments());
				}
				scanExecResultBuilder.add(scanView);
				if (scanClientSettings.isStatusDirSpecified()) {
					// The summary is fetched only when a status directory will receive it.
					scanExecResultBuilder.add(scannerApi.getSummary(theScan.getId()).orElse(null));
				}
			}
		} catch (final Exception e) {
			scanExecResultBuilder.add(handleException(e));
			final ScanExecResult r = scanExecResultBuilder.build();

			if (r.getScanContainer() != null && scanClientSettings.isLogDirSpecified()) {
				scanReporter.reportResultLog(r);
			}

		}
		final ScanExecResult scanExecResult = scanExecResultBuilder.build();
		updateScanStatus(scanExecResult);

		return scanExecResult;
	}

	/**
	 * Same flow as the string-search pass, but with the fingerprint gatherer and a fingerprint
	 * submission under its own new scan.
	 */
	private ScanExecResult executeSingleFingerprintScan(final URI pathEntry, @Nullable final String name) throws Exception {
		final ScanExecResultBuilder scanExecResultBuilder = ScanExecResultBuilder.builder();
		scanExecResultBuilder.add(scanClientSettings);
		try {
			createScan(pathEntry, Optional.ofNullable(name), scanClientSettings.getProject(), scanClientSettings.getRelease(), "SP", scanExecResultBuilder);
			final ClientScanGatherer clientFingerprintScanGatherer = configureClientFingerprintScanGatherer(pathEntry);
			final ContainerViewContainer container = clientFingerprintScanGatherer.read(theScan);
			final FingerprintScanContainerView scanContainer = container.getFpScanContainerView().get();

			scanExecResultBuilder.add(scanContainer);
			if (scanContainer.getScanProblem() == null) {
				final Optional<UploadSourceScanContainerView> uploadSourceScanContainerView = container.getUploadSourceContainerView();
				final ScanView scanView = submitFingerprintScanContainer(scanContainer, uploadSourceScanContainerView);
				// Re-add the arguments if they were blown away by the update
				if (!theScan.getArguments().isEmpty()) {
					scanView.getArguments().putAll(theScan.getArguments());
				}
				scanExecResultBuilder.add(scanView);
				if (scanClientSettings.isStatusDirSpecified()) {
					scanExecResultBuilder.add(scannerApi.getSummary(theScan.getId()).orElse(null));
				}
			}
		} catch (final Exception e) {
			scanExecResultBuilder.add(handleException(e));
			final ScanExecResult r = scanExecResultBuilder.build();

			if (r.getScanContainer() != null && scanClientSettings.isLogDirSpecified()) {
				scanReporter.reportResultLog(r);
			}

		}
		final ScanExecResult scanExecResult = scanExecResultBuilder.build();
		updateScanStatus(scanExecResult);

		return scanExecResult;
	}

	/**
	 * Prepares the shared fingerprint gatherer for one URI. Only the filter and the full-snippet
	 * flag are set on every call; the chunk callback and the upload flag are set only when their
	 * conditions hold.
	 */
	private ClientScanGatherer configureClientFingerprintScanGatherer(final URI pathEntry) throws IOException, URISyntaxException {
		clientFingerprintScanGatherer.setFilter(createFilter(pathEntry));

		if (scanClientSettings.isProjectSpecified() || scanClientSettings.isReleaseSpecified()) {
			if (scanClientSettings.isProjectSpecified() && scanClientSettings.isReleaseSpecified()) {
				clientFingerprintScanGatherer.setProject(scanClientSettings.getProject());
				clientFingerprintScanGatherer.setRelease(scanClientSettings.getRelease());
			}
		}

		// ALL candidates with --snippet-matching-all-source, otherwise UNMATCHED; the callback
		// fetches that list from the server when the gatherer asks for its predicate.
		final ScanCandidatesParameter scanCandidatesParameter = scanClientSettings.isSnippetMatchingAllSource() ? ScanCandidatesParameter.ALL : ScanCandidatesParameter.UNMATCHED;
		clientFingerprintScanGatherer.setScanCandidatesCallback(new ScanClientScanCandidatesCallback(scanCandidatesParameter));
		// With chunking, partial fingerprint results are sent during the read instead of only at
		// the end.
		if (scanClientSettings.isChunking()) {
			clientFingerprintScanGatherer.setFingerprintChunkingCallback(new ScanClientFingerprintChunkCallback());
		}
		if (scanClientSettings.isUploadSource()
				&& (scanClientSettings.isSnippetMatching() || scanClientSettings.isSnippetMatchingOnly()
				|| scanClientSettings.isSnippetMatchingAllSource())) {
			clientFingerprintScanGatherer.setUploadSource(true);
		}
		clientFingerprintScanGatherer.setFullSnippetScan(scanClientSettings.isFullSnippetScan());
		return clientFingerprintScanGatherer;
	}

	private ClientScanGatherer configureClientStringSearchScanGatherer(final URI pathEntry) throws IOException, URISyntaxException {
		clientStringSearchScanGatherer.setFilter(createFilter(pathEntry));

		if (scanClientSettings.isProjectSpecified() || scanClientSettings.isReleaseSpecified()) {
			if (scanClientSettings.isProjectSpecified() && scanClientSettings.isReleaseSpecified()) {
				clientStringSearchScanGatherer.setProject(scanClientSettings.getProject());
				clientStringSearchScanGatherer.setRelease(scanClientSettings.getRelease());
			}
		}

		// The string-search pass always asks for ALL candidates.
		clientStringSearchScanGatherer.setScanCandidatesCallback(new ScanClientScanCandidatesCallback(ScanCandidatesParameter.ALL));
		if (scanClientSettings.isChunking()) {
			clientStringSearchScanGatherer.setStringSearchChunkingCallback(new ScanClientStringSearchChunkCallback());
		}
		clientStringSearchScanGatherer.setLicenseSearch(scanClientSettings.isLicenseSearch());
		clientStringSearchScanGatherer.setCopyrightSearch(scanClientSettings.isCopyrightSearch());
		if (scanClientSettings.isUploadSource()
				&& (scanClientSettings.isLicenseSearch() || scanClientSettings.isCopyrightSearch())) {
			clientStringSearchScanGatherer.setUploadSource(true);
		}
		return clientStringSearchScanGatherer;
	}

	/**
	 * Signature generation: walks the path with the signature-generation walker and writes the result as BDIO at the
	 * --dryRunWriteDir path, into that file if it exists, otherwise into its "data" folder.
	 */
	private ScanExecResult executeSignatureGeneration(final URI pathEntry, @Nullable final String name) {
		// Works offline: no server scan is created and theScan is left untouched. The file tree is
		// walked with the signature-generation readers, each emitted chunk and the final result
		// are written as JSON-LD through the output handler, and the final file's path is recorded
		// in the result.
		final ScanExecResultBuilder scanExecResultBuilder = ScanExecResultBuilder.builder();
		scanExecResultBuilder.add(scanClientSettings);
		logger.info("Execute signature generation {}....", pathEntry);
		try {
			// The URI is rebuilt from its scheme and path alone, so authority, query and fragment
			// never reach Paths.get.
			final Path baseDir = Paths.get(new URI(pathEntry.getScheme(), null, pathEntry.getPath(), null));
			final Version scannerVersion = Optional.ofNullable(ScanClient.class.getPackage().getImplementationVersion())
					.map(Version::parse)
					.orElseGet(() -> new Version(0, 0, 0, 0));
			final com.garnorio.scan.tool.api.ScanView scanView = new com.garnorio.scan.tool.api.ScanView(scannerVersion,
					clientScanGatherer.getSignatureVersion(), name, HostUtil.getHostName(), "SN#" + ScanUtil.generatedScanName(pathEntry.getPath()),
					baseDir.toString(), ScanState.STARTED, null, null, (long) scanClientSettings.getMatchConfidenceThreshold());

			final SigGenScanOutputHandler outputHandler = new SigGenScanOutputHandler();
			outputHandler.setUseBdio2JsonLd(true);
			outputHandler.setProject(scanClientSettings.getProject().orElse(null));
			outputHandler.setRelease(scanClientSettings.getRelease().orElse(null));
			// The write directory is passed only in dry-run write mode; otherwise the handler gets
			// an empty path.
			final Optional<String> outputPath = scanClientSettings.isWriteDryRunFileOnly()
					? Optional.of(scanClientSettings.getDryRunWriteDir()) : Optional.empty();

			// The signature allowed lists reuse the main gatherer's lists as finalized by
			// execute's individualFileMatching switch.
			final SetMultimap<ClientSignatureType, String> signatureWhiteList = HashMultimap.create();
			signatureWhiteList.putAll(ClientSignatureType.FILE_SHA1, Arrays.asList(clientScanGatherer.getHashWhiteList()));
			signatureWhiteList.putAll(ClientSignatureType.FILE_CLEAN_SHA1, Arrays.asList(clientScanGatherer.getCleanHashWhiteList()));
			final FileSignatureGenerationHelper signatures = new FileSignatureGenerationHelper(signatureWhiteList);
			final SigGenScanResultBuilder resultBuilder = new SigGenScanResultBuilder(baseDir, scanView,
					chunk -> outputHandler.processOutput(chunk, outputPath), new SigGenScanErrorHandler());
			final SigGenScanContext context = new SigGenScanContext(signatures, resultBuilder, false);
			final ReleasableByteSourceFactory byteSources = new ReleasableByteSourceFactory(signatures);
			final SigGenScanDexFileReader dexFileReader = new SigGenScanDexFileReader(context);
			final SigGenScanArchiveReader archiveReader = new SigGenScanArchiveReader(AssetFilter.defaultExcludePatterns(), byteSources,
					dexFileReader, context, Collections.emptySet());
			// createFilter returns null for a non-directory root, which is replaced here by a
			// matcher that accepts every path.
			final PathMatcher filter = Optional.ofNullable(createFilter(pathEntry)).orElse(path -> true);

			final Stopwatch duration = Stopwatch.createStarted();
			new SigGenScanFileTreeWalker().walkFileTree(baseDir,
					new SigGenScanFileVisitor(filter, byteSources, archiveReader, dexFileReader, context, path -> true));
			// scanSuccess receives the elapsed milliseconds of the walk; the file that the handler
			// returns becomes the result's data file name.
			final File output = outputHandler.processOutput(resultBuilder.scanSuccess(duration.elapsed(TimeUnit.MILLISECONDS)), outputPath);
			logger.info("Signature generation output: {}", output);
			scanExecResultBuilder.addDataFileName(output.getPath());
		} catch (final Exception e) {
			scanExecResultBuilder.add(handleException(e));
		}
		return scanExecResultBuilder.build();
	}

	/**
	 * Runs the file-system pass: optional self-test preparation, then a dry-run read, or a scan
	 * followed by a local write or a server submission. Exceptions are mapped into the result, and
	 * updateScanStatus marks the server scan ERROR when a created scan failed.
	 */
	private ScanExecResult executeSingleScan(final URI pathEntry, @Nullable final String name) throws Exception {
		final ScanExecResultBuilder scanExecResultBuilder = ScanExecResultBuilder.builder();
		scanExecResultBuilder.add(scanClientSettings);

		logger.info("Execute scan {}....", pathEntry);
		// Cleared first so that a failure before createScan does not make updateScanStatus or the
		// shutdown hook act on the previous URI's scan.
		theScan = null;
		ScanContainerView scanContainer;
		try {
			scanContainer = null;
			Properties testProps = null;
			// The self-test properties are loaded and the test file is fetched if missing before
			// scanning starts.
			if (scanClientSettings.isSelfTest()) {
				final String path = pathEntry.getPath();
				testProps = loadTestProps2(path);
				ensureTestFileIsDownloaded(path, testProps);
			}

			// theScan stays null on this path, so updateScanStatus does nothing here even though
			// the scan is marked as created.
			if (scanClientSettings.readFromDryRunFile()) {
				final ScanView scan = recoverDryRunFile();
				if (scan != null) {
					scanExecResultBuilder.add(scan);
					scanExecResultBuilder.addScanCreated();
				}
			} else {
				// A project version is cloned only when project, release and cloneFrom are all
				// present.
				if (scanClientSettings.getProject().isPresent() && scanClientSettings.getRelease().isPresent()) {
					if (scanClientSettings.getCloneFrom().isPresent()) {
						scannerApi.createProjectVersion(scanClientSettings.getProject().get(),
								scanClientSettings.getRelease().get(), scanClientSettings.getCloneFrom().get());
					}

				}

				Optional<String> optionalName = Optional.ofNullable(name);
				scanContainer = scanFile(pathEntry, optionalName, scanClientSettings.getProject(), scanClientSettings.getRelease(), scanExecResultBuilder);

				if (scanContainer.getScanProblem() == null) {
					if (scanClientSettings.isWriteDryRunFileOnly()) {
						String dataFileName;
						// Chunked mode writes through the chunk method, the same one
						// handleScanContainerChunk uses; otherwise the whole container is written
						// in one file.
						if (scanClientSettings.isChunking()) {
							dataFileName = scanReporter.persistScanContainerChunk(scanContainer);
						} else {
							dataFileName = scanReporter.persistScanContainer(scanContainer);
						}
						scanExecResultBuilder.addDataFileName(dataFileName);
					} else {
						final ScanView scan = submitScanContainer(scanContainer);
						// Re-add the arguments if they were blown away by the update
						if (!theScan.getArguments().isEmpty()) {
							scan.getArguments().putAll(theScan.getArguments());
						}
						scanExecResultBuilder.add(scan);
						if (scanClientSettings.isStatusDirSpecified()) {
							// The summary is looked up by the submitted scan's id.
							scanExecResultBuilder.add(scannerApi.getSummary(scan.getId()).orElse(null));
						}
					}
				}

				// we went to this trouble to perform that scan... regardless
				// of errors involved in that process we'll take a minute to run
				// a self-test and see if we notice any discrepancies.
				if (scanClientSettings.isSelfTest()) {
					runSelfTest(scanContainer, pathEntry.getPath(), testProps);
				}

				scanExecResultBuilder.add(scanContainer);
			}
		} catch (final Exception e) {
			scanExecResultBuilder.add(handleException(e));
			final ScanExecResult r = scanExecResultBuilder.build();

			if (r.getScanContainer() != null && scanClientSettings.isLogDirSpecified()) {
				scanReporter.reportResultLog(r);
			}

		}
		final ScanExecResult scanExecResult = scanExecResultBuilder.build();
		updateScanStatus(scanExecResult);

		return scanExecResult;
	}

	/**
	 * Reports a failed pass to the server as ERROR, copying the file count and the problem message
	 * when present. A failure to send the update is only logged at debug, so the pass's own exit
	 * status stands.
	 */
	private void updateScanStatus(final ScanExecResult scanExecResult) {
		if (needsStatusUpdate(scanExecResult) && theScan != null) {
			final ScanStatus status = new ScanStatus(theScan.getId(), Status.ERROR);
			status.setNumNonDirFiles(scanExecResult.getFileCount());
			status.setNumDirs(scanExecResult.getFileCount());

			final Problem problem = scanExecResult.getScanProblem();
			if (problem != null) {
				status.setStatusMessage(problem.getMessage());
				logger.info("Scan failed due to: {}", status.getStatusMessage());
			}
			try {
				scannerApi.updateScanStatus(status);
			} catch (final Exception e) {
				logger.debug("Unable to persist results.", e);
			}
		}
	}

	/**
	 * True only online, for a scan that was created, with a non-SUCCESS result.
	 */
	private boolean needsStatusUpdate(final ScanExecResult result) {
		if (result.getScanClientSettings().isWriteDryRunFileOnly()) {
			return false;
		}
		if (!result.isScanCreated()) {
			return false;
		}
		if (result.getResult() != ExitStatus.SUCCESS) {
			return true;
		}

		return false;
	}

	/**
	 * Sets the main gatherer's filter and, with chunking, routes each chunk through
	 * handleScanContainerChunk; the chunk route is installed before createScan and read.
	 */
	private ScanContainerView scanFile(final URI pathEntry, final Optional<String> name, final Optional<String> project,
			final Optional<String> release, final ScanExecResultBuilder result) throws URISyntaxException {
		clientScanGatherer.setFilter(createFilter(pathEntry));

		if (scanClientSettings.isChunking()) {
			clientScanGatherer.setChunkingCallback(this::handleScanContainerChunk);
		}

		createScan(pathEntry, name, project, release, "SN", result);

		// The container is null when the gatherer returns no scan container view.
		final ScanContainerView scanContainer = (ScanContainerView) clientScanGatherer.read(theScan).getScanContainerView().orElse(null);

		result.add(scanContainer);

		return scanContainer;
	}

	/**
	 * Creates a scan in the scanner.
	 */
	private void createScan(final URI pathEntry, final Optional<String> name, final Optional<String> project, final Optional<String> release, final String scanType,
			final ScanExecResultBuilder result) throws URISyntaxException {
		// Builds the local scan view named "<scanType>#<generated name>", with the target URI's
		// ASCII form as base dir. Online, it posts a container with no nodes. The reply is adopted
		// whole only when its name equals the generated name and its host and base dir match what
		// was sent; otherwise only the server id is copied, and a reply without an id throws
		// serverScanNotFound.
		final String scanName = ScanUtil.generatedScanName(pathEntry.getPath());
		final String hostName = HostUtil.getHostName();
		final String baseDir = pathEntry.toASCIIString();

		final Version scannerVersion = Optional.ofNullable(ScanClient.class.getPackage().getImplementationVersion())
				.map(Version::parse)
				.orElseGet(() -> new Version(0, 0, 0, 0));

		theScan = new ScanView(scannerVersion,
				clientScanGatherer.getSignatureVersion(), name.orElse(null), hostName, scanType
						+ "#" + scanName, new URI(baseDir), null, baseDir);

		// only contact scan service if working online
		if (!scanClientSettings.isWriteDryRunFileOnly()) {
			final ScanView scanResult = scannerApi.create(new ScanContainerView(theScan, null, null, null, project, release));
			if (Objects.equals(scanName, scanResult.getName())
					&& Objects.equals(theScan.getHostName(), scanResult.getHostName())
					&& Objects.equals(theScan.getBaseDir(), scanResult.getBaseDir())) {
				theScan = scanResult;
			} else {
				if (scanResult.getId() == null) {
					throw ScanCliException.serverScanNotFound();
				} else {
					theScan.setId(scanResult.getId());
					if (scanResult.getBaseDir() == null) {
						// A reply with an id but no base dir is logged as a warning with that id.
						logger.warn("Server accepted request but timed out creating scan (scan Id: {})", scanResult.getId());
					}
				}
			}
			// Re-add the arguments if they were blown away by the update
			if (!scanResult.getArguments().isEmpty()) {
				theScan.getArguments().putAll(scanResult.getArguments());
			}
			// Marks the scan as created, which lets needsStatusUpdate report later failures to the
			// server.
			result.addScanCreated();
		}
		if (theScan.getTimeToScan() != null) {
			theScan.setTimeToScan(null);
		}
	}

	/**
	 * @param root
	 *            a bit confusing, but represents the original directory passed
	 *            into the command line, regardless of the current directory
	 * @return the matcher to exclude files, or null to include everything
	 */
	@Nullable
	private PathMatcher createFilter(final URI root) throws URISyntaxException {
		// Returns null for a root that is not a directory, such as one archive file, so no
		// exclusions apply to it. Otherwise exclusions come from --exclude, the --exclude-from
		// files, .bdignore files in each directory and an optional global ignore file.
		final Path top = Paths.get(new URI(root.getScheme(), null, root.getPath(), null));
		if (!Files.isDirectory(top)) {
			return null;
		}

		// Directory is relative to the initial root:
		final ExcludePathMatcher.Builder filter = new ExcludePathMatcher.Builder()
				.from(top)
				.normalizingPatterns(excludePattern -> {
					if (excludePattern.startsWith("/") && excludePattern.endsWith("/")
							&& !excludePattern.contains("**")) {
						logger.debug("Adding exclude pattern: '{}'", excludePattern);
						return Stream.of(excludePattern);
					} else {
						logger.warn("Ignoring unsupported exclude pattern: '{}'", excludePattern);
						return Stream.empty();
					}
				});

		for (final String pattern : scanClientSettings.getExcludePatterns()) {
			filter.exclude(pattern);
		}

		// --exclude-from files are resolved against the working directory, not the scan root, and
		// each must be a regular file.
		final Path userDir = Paths.get(StandardSystemProperty.USER_DIR.value());
		for (final String file : scanClientSettings.getExcludeFromFiles()) {
			final Path path = userDir.resolve(file);
			if (!Files.isRegularFile(path)) {
				throw ScanCliException.badExcludeFile(file);
			}
			try {
				filter.excludeFrom(path);
			} catch (final UncheckedIOException e) {
				throw ScanCliException.failedExcludeFile(file, e.getCause());
			}
		}

		filter.excludePerDirectory(".bdignore");

		// The global ignore file comes from a system property if set, else from a fixed path under
		// XDG_CONFIG_HOME, or under .config in the home directory; it is read only when it exists.
		final OptionalConfig coreExcludesFile = OptionalConfig.systemProperty("blackduck.scan.excludesFile")
				.or(OptionalConfig.env("XDG_CONFIG_HOME").or(OptionalConfig.systemProperty("user.home").asRelativeFile(".config")).asRelativeFile("blackduck").asRelativeFile("ignore"))
				.asExistingPath();
		if (coreExcludesFile.isPresent()) {
			try {
				filter.excludeFrom(coreExcludesFile.getPath());
			} catch (final UncheckedIOException e) {
				throw ScanCliException.failedGlobalExcludeFile(coreExcludesFile.get(), e.getCause());
			}
		}

		return filter.build();
	}

	/**
	 * Callback for a scan container if chunking is enabled.
	 *
	 * @param scanContainer The ScanContainer to process.
	 */
	private void handleScanContainerChunk(final ScanContainerView scanContainer) {
		// In dry-run write mode each chunk is written to a file; online it is sent with create.
		if (scanClientSettings.isWriteDryRunFileOnly()) {
			scanReporter.persistScanContainerChunk(scanContainer);
		} else {
			logger.debug("Flushing chunked results to the server...");
			scannerApi.create(scanContainer);
		}
	}

	/**
	 * Reads a saved container; a missing one yields null and no result. In write-only mode it is
	 * rewritten locally under the current scanner version (the file's own when there is no
	 * manifest version), preferring the command-line project and release over the file's;
	 * otherwise the container is posted to the server.
	 */
	private ScanView recoverDryRunFile() throws IOException, URISyntaxException {
		final String dryRunReadFileName = scanClientSettings.getDryRunReadfile();
		ScanContainerView scanContainer = scanReporter.getScanFromFile(dryRunReadFileName);

		ScanView scan;
		if (scanContainer != null) {
			if (scanClientSettings.isWriteDryRunFileOnly()) {
				Version scannerVersion = Optional.ofNullable(ScanClient.class.getPackage().getImplementationVersion())
						.map(Version::parse)
						.orElseGet(scanContainer::getScannerVersion);
				scan = new ScanView(scannerVersion, scanContainer.getSignatureVersion(),
						scanContainer.getName().orElse(null), scanContainer.getHostName(),
						scanContainer.getOwnerEntityKeyToken(), scanContainer.getBaseDir(),
						null, null);
				scanReporter.persistScanContainer(new ScanContainerView(scan, scanContainer.getScanProblem(),
						scanContainer.getScanProblemList(),
						scanContainer.getScanNodeList(),
						ExtraOptionals.or(scanClientSettings.getProject(), scanContainer::getProject),
						ExtraOptionals.or(scanClientSettings.getRelease(), scanContainer::getRelease)));
			} else {
				scan = scannerApi.create(scanContainer);
			}
		} else {
			scan = null;
		}

		return scan;
	}

	/**
	 * Load the self-test properties for the given file from the classpath.
	 */
	private Properties loadTestProps2(final String pathStr) {
		final File walkFile = pathStrToFile(pathStr);

		// Determine property set name and file name:
		final String fileName = walkFile.getName();
		final String resourceName = "selfTest/" + fileName + ".properties";

		// Read properties file from classpath:
		final URL url = Resources.getResource(resourceName);
		final Properties properties = new Properties();
		try {
			final String text = Resources.toString(url, Charsets.UTF_8);
			properties.load(new StringReader(text));
		} catch (final IOException e) {
			System.err.println("Could not read properties file " + resourceName
					+ " from classpath.");
			return null;
		}

		ensurePropertiesAreComplete(properties, resourceName);

		return properties;
	}

	private void ensureTestFileIsDownloaded(final String pathStr,
			final Properties testProps) throws TestFailedException {
		final File walkFile = pathStrToFile(pathStr);

		// Download the file if needed:
		if (!walkFile.exists()) {
			downloadFile(walkFile, testProps.getProperty(PROP_DOWNLOAD));
		}
	}

	/**
	 * On Windows a URI path such as "/C:/tmp/x.zip" loses its leading slash to become
	 * "C:/tmp/x.zip", which Paths.get accepts.
	 */
	private File pathStrToFile(final String pathStr) {
		String formattedPathStr = pathStr;

		if ("\\".equals(File.separator) && ((pathStr.indexOf(File.separator) == 0) || (pathStr.indexOf('/') == 0))) {
			formattedPathStr = pathStr.substring(1);
		}

		final Path walkPath = Paths.get(formattedPathStr);
		final File walkFile = walkPath.toFile();
		return walkFile;
	}

	private void runSelfTest(final ScanContainerView scanContainer,
			final String pathStr, final Properties testProps) throws TestFailedException {
	}

	/**
	 * Opening the stream and copying the bytes each wrap an IOException in TestFailedException;
	 * try-with-resources closes both the source channel and the file.
	 */
	private void downloadFile(final File walkFile, final String url)
			throws TestFailedException {
		System.out.println("Fetching test file to " + walkFile + "...");
		ReadableByteChannel rbc = null;
		try {
			final URL website = new URL(url);
			rbc = Channels.newChannel(website.openStream());
		} catch (final IOException e) {
			throw new TestFailedException("Could not download " + url + " to "
					+ walkFile, e);
		}
		try (ReadableByteChannel in = rbc; FileOutputStream fos = new FileOutputStream(
				walkFile);) {
			// Copies from position 0 up to Long.MAX_VALUE bytes, so the whole stream is written.
			fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
		} catch (final IOException e) {
			throw new TestFailedException("Could not download " + url + " to "
					+ walkFile, e);
		}
	}

	/**
	 * Checks the eight required keys in order and throws on the first missing one; the exception
	 * is unchecked, since the method declares nothing.
	 */
	private void ensurePropertiesAreComplete(final Properties properties,
			final String resourceName) {
		final String[] requiredProperties = { PROP_DOWNLOAD, PROP_FILE,
				PROP_MD5SUM, SIG_TYPE_DEEP_WITH_SIZE, SIG_TYPE_DEEP_NO_SIZE,
				SIG_TYPE_STRUCTURE_ONLY, SIG_TYPE_SHALLOW_WITH_SIZE,
				SIG_TYPE_SHALLOW_NO_SIZE };
		for (final String requiredProperty : requiredProperties) {
			if (properties.getProperty(requiredProperty) == null) {
				throw new IncompleteTestPropertiesException("Property "
						+ requiredProperty
						+ " was not found in the test properties resource "
						+ resourceName);
			}
		}
	}

	/**
	 * @return the ScanView object describing the results from a scan's POST,
	 *         containing the created scan id
	 */
	private ScanView submitScanContainer(final ScanContainerView container)
			throws AuthenticationException {
		// In dry-run mode an empty view is returned without contacting the server; online the
		// container is sent with update, and the reply is returned.
		final ScanView result;

		// only contact scan service if working online
		if (scanClientSettings.isWriteDryRunFileOnly()) {
			logger.info("dryRun - don't post scan");
			result = new ScanView();
		} else {
			logger.info("Post Scan...");
			result = scannerApi.update(container);
		}

		return result;
	}

	/**
	 * Sends the fingerprints and any source files under theScan's id, then returns a view holding
	 * only that id; executeSingleFingerprintScan adds the arguments back.
	 */
	private ScanView submitFingerprintScanContainer(final FingerprintScanContainerView fingerprintScanContainer, final Optional<UploadSourceScanContainerView> uploadSourceScanContainerView) {
		logger.info("Post Fingerprint Scan...");
		scannerApi.updateFingerprints(theScan.getId(), fingerprintScanContainer);
		if (uploadSourceScanContainerView.isPresent()) {
			uploadApi.uploadMultipleFiles(theScan.getId(), uploadSourceScanContainerView.get());
		}

		// Just return an empty ScanView with the scan ID
		final ScanView sv = new ScanView();
		sv.setId(theScan.getId());
		return sv;
	}

	/**
	 * The finish request is sent only after the matches and any uploads have gone out; the
	 * returned view holds only theScan's id.
	 */
	private ScanView submitStringSearchScanContainer(final StringSearchScanContainerView scanContainer, final Optional<UploadSourceScanContainerView> uploadSourceScanContainer) {
		logger.debug("Flushing string search results to the server...");
		scannerApi.importStringSearchMatches(theScan.getId(), scanContainer);
		if (uploadSourceScanContainer.isPresent()) {
			uploadApi.uploadMultipleFiles(theScan.getId(), uploadSourceScanContainer.get());
		}

		scannerApi.finishStringSearchScan(theScan.getId());

		// Just return an empty ScanView with the scan ID
		final ScanView sv = new ScanView();
		sv.setId(theScan.getId());
		return sv;
	}
}
