/*
 * Holds one scan's status change as a JSON-mappable value. The id and status are fixed at
 * construction, while the source type, source id and time to scan are optional and stay null
 * unless given. The message and the directory and non-directory file counts can still change after
 * creation. Jackson builds it through the six-argument creator, and the counts are filled only
 * through their setters.
 */
package com.garnorio.scan.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import java.util.UUID;

/**
 * A change of a scan's status, sent to the scan service; it also reports the file counts of the scan.
 */
public class ScanStatus {

    private final UUID id;

    private final Status status;

    private String statusMessage;

    private final String scanSourceType;

    private final String scanSourceId;

    private final Long timeToScan;

    /**
     * Not a constructor or creator parameter, so it stays 0 until setNumDirs is called; the same
     * holds for numNonDirFiles.
     */
    private long numDirs;

    private long numNonDirFiles;

    /**
     * Leaves statusMessage, scanSourceType, scanSourceId and timeToScan null.
     */
    public ScanStatus(UUID id, Status status) {
        this(id, status, null, null, null, null);
    }

    @JsonCreator
    public ScanStatus(@JsonProperty("id") UUID id, @JsonProperty("status") Status status,
            @JsonProperty("statusMessage") String statusMessage, @JsonProperty("scanSourceType") String scanSourceType,
            @JsonProperty("scanSourceId") String scanSourceId, @JsonProperty("timeToScan") Long timeToScan) {
        this.id = id;
        this.status = status;
        this.statusMessage = statusMessage;
        this.scanSourceType = scanSourceType;
        this.scanSourceId = scanSourceId;
        this.timeToScan = timeToScan;
    }

    public UUID getId() {
        return id;
    }

    public Status getStatus() {
        return status;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public String getScanSourceType() {
        return scanSourceType;
    }

    public String getScanSourceId() {
        return scanSourceId;
    }

    public Long getTimeToScan() {
        return timeToScan;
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

    @Override
    public String toString() {
        // omitNullValues drops a null id, status or statusMessage, but the two counts are boxed
        // longs that are never null, so they always appear; the source type, source id and time to
        // scan are never printed.
        return MoreObjects.toStringHelper(this).omitNullValues().add("id", id).add("status", status)
                .add("statusMessage", statusMessage).add("numDirs", numDirs).add("numNonDirFiles", numNonDirFiles)
                .toString();
    }
}
