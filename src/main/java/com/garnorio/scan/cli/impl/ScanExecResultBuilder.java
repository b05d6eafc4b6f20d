/*
 * Collects the parts of a scan run through chained add calls and turns them into an immutable
 * ScanExecResult. Timing runs from builder creation to build, so the builder should be created
 * when the scan starts. At build time a problem recorded on any container overrides the exit
 * status set through add. The exception class name in that problem is mapped to an exit status by
 * walking its type hierarchy.
 */
package com.garnorio.scan.cli.impl;

import com.garnorio.core.tool.util.ExitStatus;
import com.garnorio.scan.api.FingerprintScanContainerView;
import com.garnorio.scan.api.ScanContainerView;
import com.garnorio.scan.api.ScanSummaryView;
import com.garnorio.scan.api.ScanView;
import com.garnorio.scan.api.StringSearchScanContainerView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.UnknownHostException;
import java.nio.file.NoSuchFileException;
import java.util.Date;
import java.util.ResourceBundle;

import org.apache.commons.cli.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ScanExecResultBuilder {
	private final static ResourceBundle CLI_MESSAGES = ResourceBundle.getBundle("cli_messages");
	private static Logger logger = LoggerFactory.getLogger(ScanExecResultBuilder.class);

	/**
	 * Wall-clock start in milliseconds; it becomes the result's scan date, while the build time
	 * becomes its end date.
	 */
	private final long startTime;

	private ExitStatus result;
	private String dataFileName;
	private ScanContainerView scanContainer;
	private FingerprintScanContainerView fpScanContainer;
	private StringSearchScanContainerView stringSearchScanContainer;
	private ScanView scanResult;
	private ScanSummaryView scanSummary;
	private ScanClientSettings scanClientSettings;

	private boolean isScanCreated = false;


	private ScanExecResultBuilder() {
		result = ExitStatus.SUCCESS; // if all is good, do nothing, return a successful result
		startTime = System.currentTimeMillis();
	}

	public static ScanExecResultBuilder builder() {
		return new ScanExecResultBuilder();
	}

	public ScanExecResult build() {
		final long completionTime = System.currentTimeMillis();

		ExitStatus r = result;
		// Only the first container with a problem decides the status, checked in the order
		// generic, fingerprint, string search; otherwise the added or default SUCCESS status
		// stands. Only the generic container is passed on, so that its base dir can be named when
		// the scan target is missing.
		if (scanContainer != null && scanContainer.getScanProblem() != null) {
			r = forExceptionString(scanContainer,
					scanContainer.getScanProblem().getProblem().getExceptionType());
		} else if(fpScanContainer != null && fpScanContainer.getScanProblem() != null) {
			r = forExceptionString(null, fpScanContainer.getScanProblem().getProblem().getExceptionType());
		} else if (stringSearchScanContainer != null && stringSearchScanContainer.getScanProblem() != null) {
			r = forExceptionString(null, stringSearchScanContainer.getScanProblem().getProblem().getExceptionType());
		}

		return new ScanExecResult(scanClientSettings, r, dataFileName, scanContainer, fpScanContainer,
				stringSearchScanContainer, scanResult, scanSummary, new Date(startTime),
				new Date(completionTime), isScanCreated);
	}

	/**
	 * Loads the named exception class and returns the status for the first matching supertype.
	 * Order matters: SecurityException is a RuntimeException, and the not-found and unknown-host
	 * types are IOExceptions, so the narrower checks must come first. For example,
	 * NoSuchFileException gives NO_INPUT rather than IO_ERROR. A null name, a class that cannot be
	 * loaded, or an unmatched type all give FAILURE.
	 */
	private static ExitStatus forExceptionString(ScanContainerView scanContainer, String exception) {
		try {
			if (exception != null) {
				final Class<?> ty = Class.forName(exception);
				if (SecurityException.class.isAssignableFrom(ty)) {
					return ExitStatus.NO_PERMISSION;
				} else if (RuntimeException.class.isAssignableFrom(ty)) {
					return ExitStatus.SOFTWARE;
				} else if(FileNotFoundException.class.isAssignableFrom(ty) || NoSuchFileException.class.isAssignableFrom(ty)){
					// The base dir is logged as null unless a generic scan container was given.
					logger.error(CLI_MESSAGES.getString("error.scanTargetNotFound"), scanContainer == null ? null : scanContainer.getBaseDir());
					return ExitStatus.NO_INPUT;
				} else if(UnknownHostException.class.isAssignableFrom(ty)) {
					return ExitStatus.NO_HOST;
				} else if(IOException.class.isAssignableFrom(ty)) {
					return ExitStatus.IO_ERROR;
				}else if(ParseException.class.isAssignableFrom(ty)) {
					return ExitStatus.USAGE;
				}
			}
		} catch (final Exception e) {
			return ExitStatus.FAILURE;
		}

		return ExitStatus.FAILURE;
	}

	public ScanExecResultBuilder add(final ScanClientSettings v) {
		scanClientSettings = v;
		return this;
	}

	/**
	 * Overrides the SUCCESS default, but build still replaces it if a container carries a problem.
	 */
	public ScanExecResultBuilder add(final ExitStatus v) {
		result = v;
		return this;
	}

	public ScanExecResultBuilder addDataFileName(final String v) {
		dataFileName = v;
		return this;
	}

	public ScanExecResultBuilder add(final ScanContainerView ce) {
		scanContainer = ce;
		return this;
	}

	public ScanExecResultBuilder add(final FingerprintScanContainerView ce) {
		fpScanContainer = ce;
		return this;
	}

	public ScanExecResultBuilder add(final StringSearchScanContainerView stringSearchScanContainer) {
		this.stringSearchScanContainer = stringSearchScanContainer;
		return this;
	}

	public ScanExecResultBuilder add(final ScanView scan) {
		scanResult = scan;
		return this;
	}

	public ScanExecResultBuilder add(final ScanSummaryView summary) {
		scanSummary = summary;
		return this;
	}

	/**
	 * One-way flag; no builder method clears it once set.
	 */
	public ScanExecResultBuilder addScanCreated() {
		this.isScanCreated = true;
		return this;
	}
}
