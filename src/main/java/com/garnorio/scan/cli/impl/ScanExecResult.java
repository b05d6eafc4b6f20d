/*
 * Immutable record of one scan run: exit status, data file name, up to three kinds of scan
 * container, the scan and its summary, start and end times, client settings, and whether a scan
 * was created. The builder fills it in, and the reporter reads it to write log and status files.
 * Containers are kept as Optionals but handed out as nullable values. File count and scan problem
 * come from the first present container, checked in a fixed order: generic scan, fingerprint,
 * string search.
 */
package com.garnorio.scan.cli.impl;

import com.garnorio.core.tool.util.ExitStatus;
import com.garnorio.scan.api.FingerprintScanContainerView;
import com.garnorio.scan.api.Problem;
import com.garnorio.scan.api.ScanContainerView;
import com.garnorio.scan.api.ScanSummaryView;
import com.garnorio.scan.api.ScanView;
import com.garnorio.scan.api.StringSearchScanContainerView;

import java.util.Date;
import java.util.Optional;

import javax.annotation.Nullable;

public class ScanExecResult {
	private final ExitStatus result;
	private final String dataFileName;
	/**
	 * Any combination of the three containers may be present or absent; the getters below favour
	 * them in field order.
	 */
	private final Optional<ScanContainerView> scanContainer;
	private final Optional<FingerprintScanContainerView> fpScanContainer;
	private final Optional<StringSearchScanContainerView> stringSearchScanContainer;
	private final ScanView scanResult;
	private final ScanSummaryView scanSummary;
	private final Date scanDate;
	private final Date scanEndDate;
	private final ScanClientSettings scanClientSettings;
	private final boolean isScanCreated;


	public ScanExecResult(final ScanClientSettings scanClientSettings, final ExitStatus result, final String dataFileName, final ScanContainerView scanContainer,
			final FingerprintScanContainerView fpScanContainer, final StringSearchScanContainerView stringSearchScanContainer, final ScanView scanResult, final ScanSummaryView scanSummary,
			final Date scanDate,
			final Date scanEndDate, final boolean isScanCreated) {
		this.result = result;
		this.dataFileName = dataFileName;
		// Null arguments become empty Optionals, so the getters below can test presence without
		// null checks.
		this.scanContainer = Optional.ofNullable(scanContainer);
		this.fpScanContainer = Optional.ofNullable(fpScanContainer);
		this.stringSearchScanContainer = Optional.ofNullable(stringSearchScanContainer);
		this.scanResult = scanResult;
		this.scanSummary = scanSummary;
		this.scanDate = scanDate;
		this.scanEndDate = scanEndDate;
		this.scanClientSettings = scanClientSettings;
		this.isScanCreated = isScanCreated;
	}

	public ExitStatus getResult() {
		return result;
	}

	public String getDataFileName() {
		return dataFileName;
	}

	public ScanContainerView getScanContainer() {
		return scanContainer.orElse(null);
	}

	public FingerprintScanContainerView getFingerprintScanContainer() {
		return fpScanContainer.orElse(null);
	}

	public StringSearchScanContainerView getStringSearchScanContainer() {
		return stringSearchScanContainer.orElse(null);
	}

	/**
	 * Counts from the first present container only, even if later ones also hold files; with none
	 * present it returns 0.
	 */
	public long getFileCount() {
		if (scanContainer.isPresent()) {
			return getScanContainer().getFileCount();
		}
		if (fpScanContainer.isPresent()) {
			return getFingerprintScanContainer().getFileCount();
		}
		if(stringSearchScanContainer.isPresent()) {
			return getStringSearchScanContainer().getFileCount();
		}
		return 0;
	}

	@Nullable
	public Problem getScanProblem() {
		// A present container with no problem does not end the search: the next container is
		// tried, so a fingerprint problem is still reported when the generic container ran
		// cleanly. This is the same order the builder uses to pick the exit status.
		if (scanContainer.isPresent() && getScanContainer().getScanProblem() != null) {
			return getScanContainer().getScanProblem().getProblem();
		}
		if (fpScanContainer.isPresent() && getFingerprintScanContainer().getScanProblem() != null) {
			return getFingerprintScanContainer().getScanProblem().getProblem();
		}
		if (stringSearchScanContainer.isPresent() && getStringSearchScanContainer().getScanProblem() != null) {
			return getStringSearchScanContainer().getScanProblem().getProblem();
		}
		return null;
	}

	public ScanView getScanResult() {
		return scanResult;
	}

	public ScanSummaryView getScanSummary() {
		return scanSummary;
	}

	public Date getScanDate() {
		return scanDate;
	}

	public Date getScanEndDate() {
		return scanEndDate;
	}

	public ScanClientSettings getScanClientSettings() {
		return scanClientSettings;
	}

	public boolean isScanCreated() {
		return isScanCreated;
	}

	@Override
	public String toString() {
		// Containers are printed through their getters, so absent ones appear as null.
		return "ScanExecResult [scanClientSettings=" + scanClientSettings + ", result=" + result + ", dataFileName=" + dataFileName + ", scanContainer=" + getScanContainer()
				+ ", fpScanContainer=" + getFingerprintScanContainer() + ", stringSearchScanContainer=" + getStringSearchScanContainer() + ", scanResult=" + scanResult
				+ ", scanSummary=" + scanSummary + ", scanDate=" + scanDate + ", scanEndDate=" + scanEndDate + ", scanCreated=" + isScanCreated
				+ "]";
	}

}
