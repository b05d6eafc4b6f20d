/*
 * Writes scan output to disk: per-result log text, scan summary status JSON, and scan container
 * data JSON, each under its own subdirectory of a configurable root. Container data can be written
 * whole, or streamed in chunks through one open JSON generator that persists across calls;
 * removePartialScanContainer discards a stream that will not be finished. File names come from the
 * container's base dir and creation time. The log, status and data files of one scan therefore
 * share a base name when the container has a creation time.
 */
package com.garnorio.scan.cli.impl;

import com.garnorio.core.json.JsonUtil;
import com.garnorio.scan.api.ScanContainerView;
import com.garnorio.scan.api.ScanNode;
import com.garnorio.scan.api.util.ScanApiUtil;
import com.garnorio.scan.cli.exception.ScanCliException;
import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.Optional;

import javax.annotation.Nullable;

import org.apache.commons.io.FilenameUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Publish Scan Client data. One time or Streamed.
 */
public final class ScanReporter {
	private final Logger logger = LoggerFactory.getLogger(getClass());
	private final ResultFormatter resultFormatter;
	/**
	 * Root directories for the data, status and log subdirectories; each is null until set by a
	 * constructor or setter.
	 */
	private String dataRootDir = null;
	private String statusRootDir = null;
	private String logRootDir = null;
	/**
	 * Open generator and its target file while a chunked write is in progress; both are null
	 * between streams.
	 */
	private JsonGenerator chunkedScanContainer;
	private File chunkedScanContainerFile;
	private final ObjectMapper objectMapper;

	public ScanReporter() {
		objectMapper = JsonUtil.configuredObjectMapper();
		resultFormatter = new ResultFormatter();
	}

	public ScanReporter(final String dataRootDir, final String statusRootDir, String logDir) {
		objectMapper = JsonUtil.configuredObjectMapper();
		resultFormatter = new ResultFormatter();
		this.logRootDir = logDir;
		this.dataRootDir = dataRootDir;
		this.statusRootDir = statusRootDir;
	}

	/**
	 * Leaves the status root unset.
	 */
	public ScanReporter(ResultFormatter resultFormatter, String dataRootDir, String logRootDir) {
		objectMapper = JsonUtil.configuredObjectMapper();
		this.resultFormatter = resultFormatter;
		this.dataRootDir = dataRootDir;
		this.logRootDir = logRootDir;
	}

	public String getDataRootDir() {
		return dataRootDir;
	}

	public void setDataRootDir(String rootDirOverride) {
		dataRootDir = rootDirOverride;
	}

	public String getStatusRootDir() {
		return statusRootDir;
	}

	public void setStatusRootDir(String rootDirOverride) {
		statusRootDir = rootDirOverride;
	}

	public String getLogRootDir() {
		return logRootDir;
	}

	public void setLogRootDir(String logRootDir) {
		this.logRootDir = logRootDir;
	}

	public void reportResultLog(final Collection<ScanExecResult> resultList) throws IOException {
		for (final ScanExecResult result : resultList) {
			reportResultLog(result);
		}
	}

	/**
	 * Results without a generic scan container are skipped. A failure creating the log directory
	 * propagates, while failures opening or writing the file are only logged.
	 */
	public void reportResultLog(final ScanExecResult result) throws IOException {
		if (result.getScanContainer() == null) {
			return;
		}
		File file = logFile(result.getScanContainer());
		logger.info("Logging to file: {}", file);
		System.out.println("Logging to file: " + file);

		try (PrintWriter writer = new PrintWriter(file, Charset.defaultCharset().name())) {
			writer.write(resultFormatter.format(result));
		} catch (IOException x) {
			logger.error("reportResultLog: IOException: {}", x.getMessage());
		}
	}

	public void reportResultStatus(final Collection<ScanExecResult> resultList) throws URISyntaxException, IOException {
		for (final ScanExecResult result : resultList) {
			this.reportResultStatus(result);
		}
	}

	public String reportResultStatus(final ScanExecResult result) throws URISyntaxException, IOException {
		// Returns null without writing anything when either the container or the summary is
		// missing.
		if (result.getScanContainer() == null || result.getScanSummary() == null) {
			return null;
		}

		final File statusFile = statusFile(result);
		logger.info("Persist ScanSummary to file...");
		objectMapper.writeValue(statusFile, result.getScanSummary());
		logger.info("Persisted status: {}", statusFile);
		return statusFile.getPath();
	}

	public String persistScanContainer(ScanContainerView ce) throws URISyntaxException, IOException {
		// Uses the same name rule as the chunked writer, so for a container with a creation time
		// both write the same file.
		File reportFile = dataFile(ce);
		logger.info("Persist ScanContainer to file...");
		objectMapper.writeValue(reportFile, ce);
		logger.info("Persisted result: {}", reportFile);
		return reportFile.getPath();

	}

	/**
	 * Each call appends the container's scan nodes to one streamed JSON file. The first call after
	 * the previous stream ended opens the file and writes the header fields from that call's
	 * container; later calls only add nodes. A call whose container has a time to scan is treated
	 * as the last: it closes the node array, writes the trailing fields and resets the state, so
	 * the next call starts a new file. The file path is returned in every case.
	 */
	public String persistScanContainerChunk(ScanContainerView scanContainer) {
		try {
			if (chunkedScanContainer == null) {
				chunkedScanContainerFile = dataFile(scanContainer);
				chunkedScanContainer = objectMapper.getFactory()
						.createGenerator(chunkedScanContainerFile, JsonEncoding.UTF8);
				chunkedScanContainer.writeStartObject();
				writeObjectField(chunkedScanContainer, "scannerVersion", scanContainer.getScannerVersion());
				writeObjectField(chunkedScanContainer, "signatureVersion", scanContainer.getSignatureVersion());
				writeObjectField(chunkedScanContainer, "scanId", scanContainer.getScanId());
				writeObjectField(chunkedScanContainer, "ownerEntityKeyToken", scanContainer.getOwnerEntityKeyToken());
				writeObjectField(chunkedScanContainer, "createdOn", scanContainer.getCreatedOn());
				writeObjectField(chunkedScanContainer, "name", scanContainer.getName());
				writeObjectField(chunkedScanContainer, "hostName", scanContainer.getHostName());
				writeObjectField(chunkedScanContainer, "baseDir", scanContainer.getBaseDir());
				writeObjectField(chunkedScanContainer, "project", scanContainer.getProject());
				writeObjectField(chunkedScanContainer, "release", scanContainer.getRelease());
				chunkedScanContainer.writeArrayFieldStart("scanNodeList");
			}
			// A null node list counts as empty, so chunks that carry only the header or only the
			// trailing fields are allowed.
			for (final ScanNode scanNode : MoreObjects.firstNonNull(scanContainer.getScanNodeList(), Collections.<ScanNode> emptyList())) {
				chunkedScanContainer.writeObject(scanNode);
			}
			// Flushes so the nodes written so far reach the file even if the stream is later
			// abandoned.
			chunkedScanContainer.flush();
			// Captured before the final-chunk branch clears the file field.
			String result = chunkedScanContainerFile.getPath();
			if (scanContainer.getTimeToScan() != null) {
				chunkedScanContainer.writeEndArray();
				chunkedScanContainer.writeNumberField("timeToScan", scanContainer.getTimeToScan().longValue());
				writeObjectField(chunkedScanContainer, "scanProblem", scanContainer.getScanProblem());
				writeObjectField(chunkedScanContainer, "scanProblemList", scanContainer.getScanProblemList());
				chunkedScanContainer.writeEndObject();
				chunkedScanContainer.close();
				chunkedScanContainer = null;
				chunkedScanContainerFile = null;
			}
			return result;
		} catch (IOException e) {
			// The stream state is kept, so removePartialScanContainer can still close and delete
			// the file.
			throw new UncheckedIOException(e);
		}
	}

	public void removePartialScanContainer() {
		if (chunkedScanContainer != null) {
			final Closeable json = chunkedScanContainer;
			final Path file = chunkedScanContainerFile.toPath();
			// Fields are cleared before closing, so the reporter is ready for a new stream even if
			// close or delete fails.
			chunkedScanContainer = null;
			chunkedScanContainerFile = null;
			try {
				try {
					json.close();
				} finally {
					// Runs in finally, so the file is deleted even when close throws.
					Files.deleteIfExists(file);
				}

			} catch (final IOException e) {
				// The IOException is only logged; the caller is not told.
				logger.warn("Could not remove partially written scan container");
			}
		}
	}

	/**
	 * Writes the field only when the value, unwrapped if it is an Optional, is not null.
	 */
	private static void writeObjectField(JsonGenerator json, String fieldName, @Nullable final Object value)
			throws IOException {
		Object pojo = value instanceof Optional ? ((Optional<?>) value).orElse(null) : value;
		if (pojo != null) {
			json.writeObjectField(fieldName, pojo);
		}
	}

	private File logFile(ScanContainerView ce) throws IOException {
		return resultFile(ce, "log", "log", logRootDir);
	}

	private File dataFile(ScanContainerView ce) throws IOException {
		return resultFile(ce, "data", "json", dataRootDir);
	}

	private File statusFile(ScanExecResult result) throws IOException {
		return resultFile(result.getScanContainer(), "status", "json", statusRootDir);
	}

	private File resultFile(final ScanContainerView ce, final String subDirectory, final String ext, String rootDir)
			throws IOException {

		// The base name is the host name plus the last '/' segment of the base dir, then the
		// creation time or the current time, with every colon removed. For base dir /work/app on
		// host h1, the data file is <dataRoot>/data/h1-app-<time>.json.
		final String reportFile = (ScanUtil.generatedScanName(ce.getBaseDir()) + "-" + (ce.getCreatedOn() == null ? new DateTime() : ce.getCreatedOn()))
				.replaceAll(":", "");

		final String reportDir = createDataOutputDir(subDirectory, rootDir);

		File file = new File(reportDir + File.separator + reportFile + "." + ext);
		logger.info("Creating data output file: {}", reportDir + File.separator + reportFile + "." + ext);
		return file;
	}

	private String createDataOutputDir(final String name, String rootDir) throws IOException, ScanCliException {
		// Separators are converted to the platform's own and the path is made canonical before the
		// subdirectory is added.
		final File root = new File(FilenameUtils.separatorsToSystem(rootDir)).getCanonicalFile();

		final File dir = new File(root, name);

		// mkdirs returns false when the directory already exists, so success is judged by the
		// existence check below instead.
		final boolean createResult = dir.mkdirs();
		logger.debug("Creating output directory for new scan file: - rootDir:'{}' - new directory, {}: ? result={}",
				rootDir, dir.getPath(), createResult);

		if (!(dir.exists())) {
			logger.error("Check permissions. Unable to create data output directory: " + dir);
			throw ScanCliException.cannotCreateOutputDirectory(dir);
		}
		return dir.getPath();
	}

	public ScanContainerView getScanFromFile(final String fileName) throws IOException {
		return ScanApiUtil.getScanFromFile(fileName);
	}
	
	@Nullable
	public InputStream getBomFromFile(final String fileName) throws IOException {
		return ScanApiUtil.getBomFromFile(fileName);
	}

}
