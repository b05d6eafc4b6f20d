/*
 * Bundles a scan's header fields with the problems and scanned nodes reported for it, in a form
 * Jackson can write and read back. It can be built in three ways: from a stored Scan plus problem
 * and node lists, from another container with a new scan duration, or from JSON through the
 * annotated constructor. Every constructor routes the two lists through private setters that
 * replace null with an empty list. Because of this, getFileCount and toString can call size()
 * without a null check. Apart from setScanId, fields are set only at construction.
 */
package com.garnorio.scan.processor.api;

import com.garnorio.core.validation.constraint.NotNullOrBlank;
import com.telnovia.blackduck.common.api.Version;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * Contract scan data.
 *
 */
public class ScanContainer {

    /**
     * A single problem kept apart from scanProblemList; it may be null, and toString prints it in
     * full.
     */
    private ScanProblem scanProblem;

    private List<ScanProblem> scanProblemList;

    private List<ScanNode> scanNodeList;

    private Version scannerVersion;

    private UUID scanId;

    @NotNullOrBlank
    private String hostName;

    @NotNullOrBlank
    private String ownerEntityKeyToken;

    private DateTime createdOn;

    private Long timeToScan;

    /** The base directory taken as input during the creation of the scan. */
    @NotNullOrBlank
    private String baseDir;

    /**
     * With a null scan, the header fields all stay null and only the problem and the lists are
     * set. With a non-null scan, its id becomes scanId.
     */
    public ScanContainer(Scan scan, ScanProblem scanProblem, List<ScanProblem> scanProblemList, List<ScanNode> scanNodes) {
        if (scan != null) {
            this.scanId = scan.getId();
            this.createdOn = scan.getCreatedOn();
            this.timeToScan = scan.getTimeToScan();
            this.scannerVersion = scan.getScannerVersion();
            this.hostName = scan.getHostName();
            this.ownerEntityKeyToken = scan.getOwnerEntityKeyToken();
            this.baseDir = scan.getBaseDir();
        }
        this.scanProblem = scanProblem;
        setScanProblemList(scanProblemList);
        setScanNodeList(scanNodes);
    }

    /**
     * The source's lists are passed by reference, so both containers then share the same problem
     * and node lists. Only timeToScan differs: a copy made with 4200 keeps every other field and
     * reports 4200.
     */
    public ScanContainer(ScanContainer scanContainer, long timeToScan) {
        this(scanContainer.scanProblem,
                scanContainer.scanProblemList,
                scanContainer.scanNodeList,
                scanContainer.scannerVersion,
                scanContainer.scanId,
                scanContainer.hostName,
                scanContainer.ownerEntityKeyToken,
                scanContainer.createdOn,
                timeToScan,
                scanContainer.baseDir);
    }

    /**
     * Used by Jackson: each parameter binds to the JSON property of the same name, and null lists
     * are replaced with empty ones.
     */
    public ScanContainer(
            @JsonProperty("scanProblem") ScanProblem scanProblem,
            @JsonProperty("scanProblemList") List<ScanProblem> scanProblemList,
            @JsonProperty("scanNodeList") List<ScanNode> scanNodeList,
            @JsonProperty("scannerVersion") Version scannerVersion,
            @JsonProperty("scanId") UUID scanId,
            @JsonProperty("hostName") String hostName,
            @JsonProperty("ownerEntityKeyToken") String ownerEntityKeyToken,
            @JsonProperty("createdOn") DateTime createdOn,
            @JsonProperty("timeToScan") Long timeToScan,
            @JsonProperty("baseDir") String baseDir) {
        this.scanProblem = scanProblem;
        this.scannerVersion = scannerVersion;
        this.scanId = scanId;
        this.hostName = hostName;
        this.ownerEntityKeyToken = ownerEntityKeyToken;
        this.createdOn = createdOn;
        this.timeToScan = timeToScan;
        this.baseDir = baseDir;
        this.setScanProblemList(scanProblemList);
        this.setScanNodeList(scanNodeList);
    }

    public ScanProblem getScanProblem() {
        return scanProblem;
    }

    public List<ScanProblem> getScanProblemList() {
        return scanProblemList;
    }

    public List<ScanNode> getScanNodeList() {
        return scanNodeList;
    }

    public UUID getScanId() {
        return scanId;
    }

    /**
     * This is the only setter; every other field reference is fixed once a constructor returns.
     */
    public void setScanId(UUID id) {
        scanId = id;
    }

    public DateTime getCreatedOn() {
        return createdOn;
    }

    public Long getTimeToScan() {
        return timeToScan;
    }

    public Version getScannerVersion() {
        return scannerVersion;
    }

    public String getHostName() {
        return hostName;
    }

    public String getOwnerEntityKeyToken() {
        return ownerEntityKeyToken;
    }

    public String getBaseDir() {
        return baseDir;
    }

    @JsonIgnore
    public long getFileCount() {
        // Counts every node in the list whatever its type, so directories, archives and
        // placeholders are included. An absent list gives 0 because it was replaced with an empty
        // one.
        return scanNodeList.size();
    }

    @Override
    public String toString() {
        // Unlike Scan.toString, null fields are printed here, and the two lists appear only as
        // their sizes rather than their contents.
        return Objects.toStringHelper(this)
                .add("scanId", scanId)
                .add("createdOn", createdOn)
                .add("timeToScan", timeToScan)
                .add("scannerVersion", scannerVersion)
                .add("hostName", hostName)
                .add("ownerEntityKeyToken", ownerEntityKeyToken)
                .add("baseDir", baseDir)
                .add("scanProblem", scanProblem)
                .add("scanProblemList.size()", scanProblemList.size())
                .add("scanNodeList.size()", scanNodeList.size())
                .toString();
    }

    private void setScanNodeList(List<ScanNode> scanNodeList) {
        if (scanNodeList == null) {
            // Keeps scanNodeList from ever being null, which getFileCount and toString rely on.
            this.scanNodeList = Collections.EMPTY_LIST;
        } else {
            this.scanNodeList = scanNodeList;
        }
    }

    private void setScanProblemList(List<ScanProblem> scanProblemList) {
        if (scanProblemList == null) {
            this.scanProblemList = Collections.EMPTY_LIST;
        } else {
            this.scanProblemList = scanProblemList;
        }
    }
}
