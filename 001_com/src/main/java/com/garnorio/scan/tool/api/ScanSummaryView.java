/*
 * Holds an immutable snapshot of one scan's status, timing, counts and location, read from JSON by
 * Jackson. The annotated constructor is Jackson's entry point: each parameter is bound by the name
 * in its annotation, and unknown JSON keys are ignored. The nullable user name, size, directory
 * count and file count are wrapped in Optionals once, in the constructor, so their getters never
 * return null. The getters, not the raw fields, feed equals, hashCode and toString, so the derived
 * status message takes part in comparison and printing.
 */
package com.garnorio.scan.tool.api;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ScanSummaryView {
	@JsonProperty
	private final ScanState scanState;
	@JsonProperty
	private final TransitionReason transitionReason;
	@JsonProperty
	private final String statusMessage;
	@JsonProperty
	private final Instant createdAt;
	@JsonProperty
	private final Instant updatedAt;
	@JsonProperty
	private final Optional<String> createdByUserName;
	@JsonProperty
	private final Optional<Long> scanSize;
	@JsonProperty
	private final String serverVersion;
	@JsonProperty
	private final Long matchCount;
	@JsonProperty
	private final Optional<Long> directoryCount;
	@JsonProperty
	private final Optional<Long> fileCount;
	@JsonProperty
	private final String baseDirectory;
	@JsonProperty
	private final String hostName;
	@JsonProperty
	private final ScanType scanType;
	@JsonProperty
	private final String errorCode;
	@JsonProperty
	private final boolean retainUnmatchedFiles;
	/**
	 * The field itself is hidden from Jackson; the getter below carries the "_meta" name instead.
	 */
	@JsonIgnore
	private final MetaDataView resourceMetadata;

	/**
	 * Jackson fills each parameter from the JSON key named in its annotation, so a renamed key
	 * leaves that parameter null, or false for the primitive retainUnmatchedFiles under Jackson's
	 * default settings. The metadata arrives under "_meta".
	 */
	public ScanSummaryView(@JsonProperty("serverVersion") String serverVersion, @JsonProperty("scanState") ScanState scanState,
			@JsonProperty("transitionReason") TransitionReason transitionReason, @JsonProperty("statusMessage") String statusMessage,
			@JsonProperty("createdAt") Instant createdAt, @JsonProperty("updateAt") Instant updatedAt, @JsonProperty("createdByUserName") String createdByUserName,
			@JsonProperty("scanSize") Long scanSize, @JsonProperty("matchCount") Long matchCount, @JsonProperty("directoryCount") @Nullable Long directoryCount,
			@JsonProperty("fileCount") @Nullable Long fileCount, @JsonProperty("baseDirectory") String baseDirectory, @JsonProperty("hostName") String hostName,
			@JsonProperty("scanType") ScanType scanType, @JsonProperty("errorCode") String errorCode, @JsonProperty("retainUnmatchedFiles") boolean retainUnmatchedFiles,
			@JsonProperty("_meta") MetaDataView resourceMetadata) {
		this.serverVersion = serverVersion;
		this.scanState = scanState;
		this.transitionReason = transitionReason;
		this.statusMessage = statusMessage;
		this.createdAt = createdAt;
		this.updatedAt = updatedAt;
		// Wrapped here so getCreatedByUserName returns an empty Optional rather than null;
		// scanSize, directoryCount and fileCount below are handled the same way.
		this.createdByUserName = Optional.ofNullable(createdByUserName);
		this.scanSize = Optional.ofNullable(scanSize);
		// Left as a plain Long, so matchCount and getMatchCount can be null, unlike the wrapped
		// counts.
		this.matchCount = matchCount;
		this.directoryCount = Optional.ofNullable(directoryCount);
		this.fileCount = Optional.ofNullable(fileCount);
		this.baseDirectory = baseDirectory;
		this.hostName = hostName;
		this.scanType = scanType;
		this.errorCode = errorCode;
		this.retainUnmatchedFiles = retainUnmatchedFiles;
		this.resourceMetadata = resourceMetadata;
	}

	public String getServerVersion() {
		return serverVersion;
	}

	public ScanState getScanState() {
		return scanState;
	}

	public TransitionReason getTransitionReason() {
		return transitionReason;
	}

	public String getStatusMessage() {
		// The error code is prefixed when present: errorCode "E42" with statusMessage "timed out"
		// gives "E42 timed out". With no error code the message comes back unchanged.
		if (null == this.errorCode) {
			return statusMessage;
		}
		return this.errorCode + " " + this.statusMessage;
	}

	public Instant getCreatedAt() {
		return createdAt;
	}

	public Instant getUpdatedAt() {
		return updatedAt;
	}

	public Optional<String> getCreatedByUserName() {
		return createdByUserName;
	}

	public Optional<Long> getScanSize() {
		return scanSize;
	}

	public Long getMatchCount() {
		return matchCount;
	}

	public Optional<Long> getDirectoryCount() {
		return directoryCount;
	}

	public Optional<Long> getFileCount() {
		return fileCount;
	}

	public String getBaseDirectory() {
		return baseDirectory;
	}

	public String getHostName() {
		return hostName;
	}

	public ScanType getScanType() {
		return scanType;
	}

	/**
	 * A new Optional is built on each call while the field stays a nullable String; two such
	 * Optionals are equal when both are empty or hold equal codes.
	 */
	public Optional<String> getErrorCode() {
		return Optional.ofNullable(errorCode);
	}

	public boolean getRetainUnmatchedFiles() {
		return retainUnmatchedFiles;
	}

	/**
	 * This annotation is what exposes the metadata to Jackson under the "_meta" name, since the
	 * field is ignored.
	 */
	@JsonProperty(value = "_meta")
	public MetaDataView getResourceMetadata() {
		return resourceMetadata;
	}

	@Override
	public int hashCode() {
		// Hashes the same getter values that equals compares, which keeps the two consistent. The
		// status message enters in its combined error-code form.
		return Objects.hash(getScanState(), getTransitionReason(), getStatusMessage(), getCreatedAt(), getUpdatedAt(), getCreatedByUserName(), getScanSize(), getServerVersion(),
				getMatchCount(), getDirectoryCount(), getFileCount(), getBaseDirectory(), getHostName(), getScanType(), getErrorCode(), getRetainUnmatchedFiles(),
				getResourceMetadata());
	}

	@Override
	public boolean equals(@Nullable Object obj) {
		// Starts false, so null or any object that is not a ScanSummaryView is unequal without
		// further checks.
		boolean result = false;
		if (obj instanceof ScanSummaryView) {
			ScanSummaryView compare = (ScanSummaryView) obj;
			// Every property is compared through its getter. Because getStatusMessage folds in the
			// error code, status texts are compared in combined form, and the error code is then
			// also compared on its own.
			result = Objects.equals(compare.getScanState(), getScanState()) &&
					Objects.equals(compare.getTransitionReason(), getTransitionReason()) &&
					Objects.equals(compare.getStatusMessage(), getStatusMessage()) &&
					Objects.equals(compare.getCreatedAt(), getCreatedAt()) &&
					Objects.equals(compare.getUpdatedAt(), getUpdatedAt()) &&
					Objects.equals(compare.getCreatedByUserName(), getCreatedByUserName()) &&
					Objects.equals(compare.getScanSize(), getScanSize()) &&
					Objects.equals(compare.getServerVersion(), getServerVersion()) &&
					Objects.equals(compare.getMatchCount(), getMatchCount()) &&
					Objects.equals(compare.getDirectoryCount(), getDirectoryCount()) &&
					Objects.equals(compare.getFileCount(), getFileCount()) &&
					Objects.equals(compare.getBaseDirectory(), getBaseDirectory()) &&
					Objects.equals(compare.getHostName(), getHostName()) &&
					Objects.equals(compare.getScanType(), getScanType()) &&
					Objects.equals(compare.getErrorCode(), getErrorCode()) &&
					Objects.equals(compare.getRetainUnmatchedFiles(), getRetainUnmatchedFiles()) &&
					Objects.equals(compare.getResourceMetadata(), getResourceMetadata());
		}
		return result;
	}

	@Override
	public String toString() {
		// omitNullValues drops null entries such as a missing transitionReason. Optional-typed
		// values are passed as Optionals, not unwrapped.
		return MoreObjects.toStringHelper(getClass())
				.omitNullValues()
				.add("scanState", getScanState())
				.add("transitionReason", transitionReason)
				.add("statusMessage", getStatusMessage())
				.add("createdAt", getCreatedAt())
				.add("updatedAt", getUpdatedAt())
				.add("createdByUserName", getCreatedByUserName())
				.add("scanSize", getScanSize())
				.add("serverVersion", getServerVersion())
				.add("matchCount", getMatchCount())
				.add("directoryCount", getDirectoryCount())
				.add("fileCount", getFileCount())
				.add("baseDirectory", getBaseDirectory())
				.add("hostName", getHostName())
				.add("scanType", getScanType())
				.add("errorCode", getErrorCode())
				.add("retainUnmatchedFiles", getRetainUnmatchedFiles())
				.add("resourceMetadata", getResourceMetadata())
				.toString();
	}
}
