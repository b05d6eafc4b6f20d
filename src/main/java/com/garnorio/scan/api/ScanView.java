/*
 * Mutable scan record built either empty or from scanner and signature versions, name, host, owner
 * token, base directory and status; the fuller constructors also stamp the creation time. Every
 * other field is filled through setters, so callers that need an id, timings or counts must set
 * them after construction. Default values give status, deep system size and arguments a non-null
 * starting value until a setter replaces them. toString lists the fields while leaving out nulls.
 */
package com.garnorio.scan.api;

import com.google.common.base.MoreObjects;
import com.telnovia.blackduck.common.api.Version;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class ScanView {
    private Version scannerVersion;

    private Version signatureVersion;

    private UUID id;

    private String name;

    private String hostName;

    private String ownerEntityKeyToken;

    private DateTime lastModifiedOn;

    private DateTime createdOn;

    /**
     * Boxed, so it stays null until setTimeToScan is called, unlike the primitive counters below,
     * which start at 0.
     */
    private Long timeToScan;

    private String baseDir;

    private UUID createdByUserId;

    private String createdByUserName;

    /**
     * New instances start as UNSTARTED even through the no-argument constructor; the other
     * constructors overwrite it with the status they are given, which may be null.
     */
    private Status status = Status.UNSTARTED;

    private String statusMessage;

    /**
     * Starts empty and is only replaced through setDeepSystemSize, which wraps its argument, so it
     * never holds null.
     */
    private Optional<Long> deepSystemSize = Optional.empty();

    private long matchCount;

    private long numDirs;

    private long numNonDirFiles;

    private String scanSourceType;

    private String scanSourceId;

    private long scanTime;

    private long timeLastModified;

    private long timeToPersistMs;

    /**
     * Starts as an empty, mutable map; getArguments hands out this same map, so callers can add
     * entries directly.
     */
    private Map<String, String> arguments = new HashMap<>();

    /**
     * Leaves every field at its default, so createdOn stays null, unlike with the other
     * constructors.
     */
    public ScanView() {
    }

    public ScanView(Version scannerVersion, Version signatureVersion, String name, String hostName, String ownerEntityKeyToken, String baseDir, Status status, String statusMessage) {
        this.scannerVersion = scannerVersion;
        this.signatureVersion = signatureVersion;
        this.name = name;
        this.hostName = hostName;
        this.ownerEntityKeyToken = ownerEntityKeyToken;
        this.baseDir = baseDir;
        // The creation time is taken in UTC at construction instead of being supplied by the
        // caller; setCreatedOn can replace it.
        createdOn = DateTime.now(DateTimeZone.UTC);
        this.status = status;
        this.statusMessage = statusMessage;
    }

    public ScanView(Version scannerVersion, Version signatureVersion, String name, String hostName, String ownerEntityKeyToken, URI baseDir, Status status, String statusMessage) {
        // Only the path part of the URI is kept. For example, file:/work/src gives /work/src, and
        // a null URI gives a null baseDir instead of failing.
        this(scannerVersion, signatureVersion, name, hostName, ownerEntityKeyToken, baseDir != null ? baseDir.getPath() : null, status, statusMessage);
    }

    /**
     * Fixed for every instance and not stored in a field.
     */
    public String getEntityType() {
        return "SN";
    }

    public UUID getId() {
        return id;
    }

    public void setId(final UUID id) {
        this.id = id;
    }

    public Version getScannerVersion() {
        return scannerVersion;
    }

    public Version getSignatureVersion() {
        return signatureVersion;
    }

    public void setScannerVersion(final Version scannerVersion) {
        this.scannerVersion = scannerVersion;
    }

    public void setSignatureVersion(final Version signatureVersion) {
        this.signatureVersion = signatureVersion;
    }

    public String getOwnerEntityKeyToken() {
        return ownerEntityKeyToken;
    }

    public void setOwnerEntityKeyToken(final String ownerEntityKeyToken) {
        this.ownerEntityKeyToken = ownerEntityKeyToken;
    }

    public Long getTimeToScan() {
        return timeToScan;
    }

    public void setTimeToScan(final Long timeToScan) {
        this.timeToScan = timeToScan;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(final String hostName) {
        this.hostName = hostName;
    }

    /**
     * Reads and writes the same field as getOwnerEntityKeyToken and setOwnerEntityKeyToken, so the
     * two pairs are interchangeable.
     */
    public String ownerEntityKeyToken() {
        return ownerEntityKeyToken;
    }

    public void ownerEntityKeyToken(final String ownerEntityKeyToken) {
        this.ownerEntityKeyToken = ownerEntityKeyToken;
    }

    public String getBaseDir() {
        return baseDir;
    }

    public void setBaseDir(final String baseDir) {
        this.baseDir = baseDir;
    }

    public DateTime getLastModifiedOn() {
        return lastModifiedOn;
    }

    public void setLastModifiedOn(final DateTime lastModifiedOn) {
        this.lastModifiedOn = lastModifiedOn;
    }

    public DateTime getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(final DateTime createdOn) {
        this.createdOn = createdOn;
    }

    public UUID getCreatedByUserId() {
        return createdByUserId;
    }

    public String getCreatedByUserName() {
        return createdByUserName;
    }

    public void setCreatedByUserName(final String createdByUserName) {
        this.createdByUserName = createdByUserName;
    }

    public void setCreatedByUserId(final UUID createdByUserId) {
        this.createdByUserId = createdByUserId;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(final Status status) {
        this.status = status;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(final String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public Optional<Long> getDeepSystemSize() {
        return deepSystemSize;
    }

    /**
     * A null argument is stored as Optional.empty(), so getDeepSystemSize never returns null.
     */
    public void setDeepSystemSize(final Long deepSystemSize) {
        this.deepSystemSize = Optional.ofNullable(deepSystemSize);
    }

    public long getMatchCount() {
        return matchCount;
    }

    public void setMatchCount(final long matchCount) {
        this.matchCount = matchCount;
    }

    public long getNumDirs() {
        return numDirs;
    }

    public void setNumDirs(final long numDirs) {
        this.numDirs = numDirs;
    }

    public long getNumNonDirFiles() {
        return numNonDirFiles;
    }

    public void setNumNonDirFiles(final long numNonDirFiles) {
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

    public void setScanSourceType(final String scanSourceType) {
        this.scanSourceType = scanSourceType;
    }

    public void setScanSourceId(final String scanSourceId) {
        this.scanSourceId = scanSourceId;
    }

    public void setScanTime(final long scanTime) {
        this.scanTime = scanTime;
    }

    public void setTimeLastModified(final long timeLastModified) {
        this.timeLastModified = timeLastModified;
    }

    public void setTimeToPersistMs(final long timeToPersistMs) {
        this.timeToPersistMs = timeToPersistMs;
    }

    public Map<String, String> getArguments() {
        return arguments;
    }

    /**
     * Stores the given map itself, so later changes to it show through getArguments; passing null
     * here makes getArguments return null.
     */
    public void setArguments(final Map<String, String> arguments) {
        this.arguments = arguments;
    }

    @Override
    public String toString() {
        // omitNullValues drops null references such as an unset id. The primitive counters always
        // appear, as 0 when never set, and deepSystemSize appears as Optional.empty when absent.
        return MoreObjects.toStringHelper(this).omitNullValues().add("id", id).add("scannerVersion", scannerVersion).add("signatureVersion", signatureVersion).add("name", name)
                .add("hostName", hostName).add("ownerEntityKeyToken", ownerEntityKeyToken).add("baseDir", baseDir).add("createdOn", createdOn).add("lastModifiedOn", lastModifiedOn)
                .add("timeToScan", timeToScan).add("createdByUserId", createdByUserId).add("matchCount", matchCount).add("numDirs", numDirs).add("numNonDirFiles", numNonDirFiles)
                .add("status", status).add("statusMessage", statusMessage).add("deepSystemSize", deepSystemSize).add("scanSourceType", scanSourceType).add("scanSourceId", scanSourceId)
                .add("timeLastModified", timeLastModified).add("timeToPersistMs", timeToPersistMs).add("scanTime", scanTime).add("arguments", arguments).toString();
    }

}
