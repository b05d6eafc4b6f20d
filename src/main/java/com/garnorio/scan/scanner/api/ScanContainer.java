/*
 * Carries one scan's settings together with its problems and node list as a single object passed
 * to and from the scanner API. It can be built from a Scan, from JSON, or as a copy of another
 * container with a new scan time. Each constructor routes both lists through the private setters,
 * so the lists are never null afterwards and getFileCount and toString can call size() on them
 * directly. hostName, ownerEntityKeyToken and baseDir carry @NotNullOrBlank for validation.
 */
package com.garnorio.scan.scanner.api;

import com.garnorio.core.validation.constraint.NotNullOrBlank;
import com.telnovia.blackduck.common.api.Version;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;

public class ScanContainer {

    private ScanProblem scanProblem;
    private List<ScanProblem> scanProblemList;
    private List<ScanNode> scanNodeList;
    private Version scannerVersion;
    private Version signatureVersion;
    private UUID scanId;
    @NotNullOrBlank
    private String hostName;
    @NotNullOrBlank
    private String ownerEntityKeyToken;
    private DateTime createdOn;
    private Long timeToScan;
    @NotNullOrBlank
    private String baseDir;

    /**
     * When scan is null, only the problem and the two lists are set and every scan-derived field
     * stays null.
     */
    public ScanContainer(Scan scan, ScanProblem scanProblem, List<ScanProblem> scanProblemList, List<ScanNode> scanNodeList) {
        super();
        if (scan != null) {
            this.scanId = scan.getId();
            this.createdOn = scan.getCreatedOn();
            this.timeToScan = scan.getTimeToScan();
            this.scannerVersion = scan.getScannerVersion();
            this.signatureVersion = scan.getSignatureVersion();
            this.hostName = scan.getHostName();
            this.ownerEntityKeyToken = scan.getOwnerEntityKeyToken();
            this.baseDir = scan.getBaseDir();
        }
        this.scanProblem = scanProblem;
        setScanProblemList(scanProblemList);
        setScanNodeList(scanNodeList);
    }

    /**
     * Copies every field of scanContainer except timeToScan, which it replaces. The lists are the
     * same objects as the source's and are not copied.
     */
    public ScanContainer(ScanContainer scanContainer, long timeToScan) {
        this(scanContainer.scanProblem, scanContainer.scanProblemList, scanContainer.scanNodeList, scanContainer.scannerVersion, scanContainer.signatureVersion,
                scanContainer.scanId, scanContainer.hostName, scanContainer.ownerEntityKeyToken, scanContainer.createdOn,timeToScan,scanContainer.baseDir);
    }

    /**
     * Jackson creator; any property missing from the JSON arrives as null, and the two lists then
     * become empty lists.
     */
    public ScanContainer(@JsonProperty("scanProblem") ScanProblem scanProblem, @JsonProperty("scanProblemList") List<ScanProblem> scanProblemList,
            @JsonProperty("scanNodeList") List<ScanNode> scanNodeList, @JsonProperty("scannerVersion") Version scannerVersion, @JsonProperty("signatureVersion") Version signatureVersion,
            @JsonProperty("scanId") UUID scanId, @JsonProperty("hostName") String hostName, @JsonProperty("ownerEntityKeyToken") String ownerEntityKeyToken,
            @JsonProperty("createdOn") DateTime createdOn, @JsonProperty("timeToScan") Long timeToScan, @JsonProperty("baseDir") String baseDir) {
        super();
        this.scanProblem = scanProblem;
        this.scannerVersion = scannerVersion;
        this.signatureVersion = signatureVersion;
        this.scanId = scanId;
        this.hostName = hostName;
        this.ownerEntityKeyToken = ownerEntityKeyToken;
        this.createdOn = createdOn;
        this.timeToScan = timeToScan;
        this.baseDir = baseDir;
        setScanProblemList(scanProblemList);
        setScanNodeList(scanNodeList);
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
     * scanId is the only field with a public setter. Every other value is fixed once construction
     * finishes.
     */
    public void setScanId(UUID scanId) {
        this.scanId = scanId;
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

    public Version getSignatureVersion() {
        return signatureVersion;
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
        return scanNodeList.size();
    }

    /**
     * Prints only the sizes of the two lists, not their entries, so output stays short for large
     * scans.
     */
    @Override
    public String toString() {
        return Objects.toStringHelper(this).add("scanId", scanId).add("createdOn", createdOn).add("timeToScan", timeToScan).add("scannerVersion", scannerVersion)
                .add("signatureVersion", signatureVersion).add("hostName", hostName).add("ownerEntityKeyToken", ownerEntityKeyToken).add("baseDir", baseDir).add("scanProblem", scanProblem)
                .add("scanProblemList.size()", scanProblemList.size()).add("scanNodeList.size()", scanNodeList.size()).toString();
    }

    /**
     * A null list becomes Collections.emptyList(), which cannot be modified. A non-null list is
     * stored as the same object.
     */
    private void setScanNodeList(List<ScanNode> scanNodeList) {
        if (scanNodeList == null) {
            this.scanNodeList = Collections.emptyList();
        } else {
            this.scanNodeList = scanNodeList;
        }
    }

    private void setScanProblemList(List<ScanProblem> scanProblemList) {
        if (scanProblemList == null) {
            this.scanProblemList = Collections.emptyList();
        } else {
            this.scanProblemList = scanProblemList;
        }
    }

}
