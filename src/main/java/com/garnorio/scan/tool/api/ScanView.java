/*
 * Holds a mutable scan record that can be filled two ways: the no-argument constructor plus
 * setters, or a constructor that sets versions, naming, location, state and threshold and stamps
 * createdOn from TimeUtil.instant(). A no-argument instance starts in ScanState.STARTED, with an
 * empty deepSystemSize, an empty mutable argument map and zero for every primitive count. Setters
 * store their argument as given, with no validation. The one exception is setDeepSystemSize, which
 * wraps its value. ownerEntityKeyToken has two accessor pairs that share one field, so writes
 * through either pair are seen by both. Unknown JSON keys are ignored when Jackson reads the
 * class.
 */
package com.garnorio.scan.tool.api;

import com.garnorio.scan.tool.api.util.TimeUtil;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.common.base.MoreObjects;
import com.telnovia.blackduck.common.api.Version;

import java.net.URI;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ScanView {

	private Version scannerVersion;
	private Version signatureVersion;

	private UUID id;
	private String name;
	private String hostName;

	private String ownerEntityKeyToken;

	private Instant lastModifiedOn;
	private Instant createdOn;
	private Long timeToScan;

	private String baseDir;

	private UUID createdByUserId;
	private String createdByUserName;

	/**
	 * This default only survives no-argument construction; the full constructor overwrites it with
	 * its argument, even when that is null.
	 */
	private ScanState scanState = ScanState.STARTED;
	private TransitionReason transitionReason;
	private String statusMessage;
	/**
	 * Kept non-null: it starts empty, and setDeepSystemSize wraps its argument with
	 * Optional.ofNullable, so passing null gives an empty Optional.
	 */
	private Optional<Long> deepSystemSize = Optional.empty();

	/**
	 * Primitive counts read as 0 until set, unlike the nullable Long fields such as timeToScan.
	 */
	private long matchCount;
	private long numDirs;
	private long numNonDirFiles;

	private String scanSourceType;
	private String scanSourceId;

	private long scanTime;
	private long timeLastModified;
	private long timeToPersistMs;

	/**
	 * Starts as an empty HashMap, but setArguments stores whatever map it receives, including
	 * null. getArguments returns the live map, so a caller's changes write straight into this
	 * record.
	 */
	private Map<String, String> arguments = new HashMap<>();

	/**
	 * toString prints this flag under the label "debugMode".
	 */
	private boolean clearShallowSignatureNeeded;

	private String deepWithSizeAtRoot;

	private Long matchConfidenceThreshold;

	/**
	 * Used for bean-style creation; createdOn and every other reference field stay null, except
	 * the defaults above.
	 */
	public ScanView() {
	}

	/**
	 * createdOn is stamped with TimeUtil.instant() at construction. id, lastModifiedOn, the user
	 * fields, the counts and the timing fields are left for setters.
	 */
	public ScanView(Version scannerVersion, Version signatureVersion, String name, String hostName, String ownerEntityKeyToken, String baseDir, ScanState scanState,
			TransitionReason transitionReason, String statusMessage, Long matchConfidenceThreshold) {
		this.scannerVersion = scannerVersion;
		this.signatureVersion = signatureVersion;
		this.name = name;
		this.hostName = hostName;
		this.ownerEntityKeyToken = ownerEntityKeyToken;
		this.baseDir = baseDir;
		this.createdOn = TimeUtil.instant();
		this.scanState = scanState;
		this.transitionReason = transitionReason;
		this.statusMessage = statusMessage;
		this.matchConfidenceThreshold = matchConfidenceThreshold;
	}

	/**
	 * The URI is reduced to its path, dropping scheme, authority, query and fragment, so
	 * file:/data/src gives "/data/src". A null URI, or an opaque URI that has no path, leaves
	 * baseDir null.
	 */
	public ScanView(Version scannerVersion, Version signatureVersion, String name, String hostName, String ownerEntityKeyToken, URI baseDir, ScanState scanState,
			TransitionReason transitionReason, String statusMessage, Long matchConfidenceThreshold) {
		this(scannerVersion, signatureVersion, name, hostName, ownerEntityKeyToken, baseDir != null ? baseDir.getPath() : null, scanState, transitionReason, statusMessage,
				matchConfidenceThreshold);
	}

	public UUID getId() {
		return id;
	}

	public void setId(UUID mediaId) {
		this.id = mediaId;
	}

	public Version getScannerVersion() {
		return scannerVersion;
	}

	public Version getSignatureVersion() {
		return signatureVersion;
	}

	public void setScannerVersion(Version scannerVersion) {
		this.scannerVersion = scannerVersion;
	}

	public void setSignatureVersion(Version signatureVersion) {
		this.signatureVersion = signatureVersion;
	}

	public String getOwnerEntityKeyToken() {
		return ownerEntityKeyToken;
	}

	public void setOwnerEntityKeyToken(String ownerEntityKeyToken) {
		this.ownerEntityKeyToken = ownerEntityKeyToken;
	}

	public Long getTimeToScan() {
		return timeToScan;
	}

	public void setTimeToScan(Long timeToScan) {
		this.timeToScan = timeToScan;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	/**
	 * Second accessor pair for the same field as getOwnerEntityKeyToken and
	 * setOwnerEntityKeyToken; a value written through either pair is read back by both.
	 */
	public String ownerEntityKeyToken() {
		return ownerEntityKeyToken;
	}

	public void ownerEntityKeyToken(String ownerEntityKeyToken) {
		this.ownerEntityKeyToken = ownerEntityKeyToken;
	}

	public String getBaseDir() {
		return baseDir;
	}

	public void setBaseDir(String baseDir) {
		this.baseDir = baseDir;
	}

	public Instant getLastModifiedOn() {
		return lastModifiedOn;
	}

	public void setLastModifiedOn(Instant lastModifiedOn) {
		this.lastModifiedOn = lastModifiedOn;
	}

	public Instant getCreatedOn() {
		return createdOn;
	}

	public void setCreatedOn(Instant createdOn) {
		this.createdOn = createdOn;
	}

	public UUID getCreatedByUserId() {
		return createdByUserId;
	}

	public String getCreatedByUserName() {
		return createdByUserName;
	}

	public void setCreatedByUserName(String createdByUserName) {
		this.createdByUserName = createdByUserName;
	}

	public void setCreatedByUserId(UUID createdByUserId) {
		this.createdByUserId = createdByUserId;
	}

	public ScanState getScanState() {
		return scanState;
	}

	public void setScanState(ScanState scanState) {
		this.scanState = scanState;
	}

	public TransitionReason getTransitionReason() {
		return transitionReason;
	}

	public void setTransitionReason(TransitionReason transitionReason) {
		this.transitionReason = transitionReason;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}

	public Optional<Long> getDeepSystemSize() {
		return deepSystemSize;
	}

	public void setDeepSystemSize(Long deepSystemSize) {
		// Wrapping null as empty keeps getDeepSystemSize from ever returning null.
		this.deepSystemSize = Optional.ofNullable(deepSystemSize);
	}

	public long getMatchCount() {
		return matchCount;
	}

	public void setMatchCount(long matchCount) {
		this.matchCount = matchCount;
	}

	public long getNumDirs() {
		return numDirs;
	}

	public void setNumDirs(long numDirs) {
		this.numDirs = numDirs;
	}

	public long getNumNonDirFiles() {
		return numNonDirFiles;
	}

	public void setNumNonDirFiles(long numNonDirFiles) {
		this.numNonDirFiles = numNonDirFiles;
	}

	public String getScanSourceType() {
		return scanSourceType;
	}

	public String getScanSourceId() {
		return scanSourceId;
	}

	public long getScanTime() {
		return scanTime;
	}

	public long getTimeLastModified() {
		return timeLastModified;
	}

	public long getTimeToPersistMs() {
		return timeToPersistMs;
	}

	public void setScanSourceType(String scanSourceType) {
		this.scanSourceType = scanSourceType;
	}

	public void setScanSourceId(String scanSourceId) {
		this.scanSourceId = scanSourceId;
	}

	public void setScanTime(long scanTime) {
		this.scanTime = scanTime;
	}

	public void setTimeLastModified(long timeLastModified) {
		this.timeLastModified = timeLastModified;
	}

	public void setTimeToPersistMs(long timeToPersistMs) {
		this.timeToPersistMs = timeToPersistMs;
	}

	public Map<String, String> getArguments() {
		return arguments;
	}

	public void setArguments(Map<String, String> arguments) {
		this.arguments = arguments;
	}

	public Long getMatchConfidenceThreshold() {
		return matchConfidenceThreshold;
	}

	public void setMatchConfidenceThreshold(Long matchConfidenceThreshold) {
		this.matchConfidenceThreshold = matchConfidenceThreshold;
	}

	public boolean isClearShallowSignatureNeeded() {
		return clearShallowSignatureNeeded;
	}

	public void setClearShallowSignatureNeeded(boolean clearShallowSignatureNeeded) {
		this.clearShallowSignatureNeeded = clearShallowSignatureNeeded;
	}

	public String getDeepWithSizeAtRoot() {
		return deepWithSizeAtRoot;
	}

	public void setDeepWithSizeAtRoot(String deepWithSizeAtRoot) {
		this.deepWithSizeAtRoot = deepWithSizeAtRoot;
	}

	@Override
	public String toString() {
		// omitNullValues skips null references only. Primitive counts and times always print, even
		// at zero, and deepSystemSize prints as an Optional.
		return MoreObjects.toStringHelper(this)
				.omitNullValues()
				.add("id", id)
				.add("scannerVersion", scannerVersion)
				.add("signatureVersion", signatureVersion)
				.add("name", name)
				.add("hostName", hostName)
				.add("ownerEntityKeyToken", ownerEntityKeyToken)
				.add("baseDir", baseDir)
				.add("createdOn", createdOn)
				.add("lastModifiedOn", lastModifiedOn)
				.add("timeToScan", timeToScan)
				.add("createdByUserId", createdByUserId)
				.add("matchCount", matchCount)
				.add("numDirs", numDirs)
				.add("numNonDirFiles", numNonDirFiles)
				.add("scanState", scanState)
				.add("transitionReason", transitionReason)
				.add("statusMessage", statusMessage)
				.add("deepSystemSize", deepSystemSize)
				.add("scanSourceType", scanSourceType)
				.add("scanSourceId", scanSourceId)
				.add("timeLastModified", timeLastModified)
				.add("timeToPersistMs", timeToPersistMs)
				.add("scanTime", scanTime)
				.add("arguments", arguments)
				.add("matchConfidenceThreshold", matchConfidenceThreshold)
				.add("debugMode", clearShallowSignatureNeeded)
				.add("deepWithSizeAtRoot", deepWithSizeAtRoot)
				.toString();
	}

}
