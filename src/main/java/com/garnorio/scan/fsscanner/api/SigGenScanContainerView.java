/*
 * Holds the result of a signature-generation scan as an immutable value: where and by what it ran,
 * when, how long it took, the scanned nodes and leaves, and any problems. The constructor rejects
 * null scanner version, signature version and owner token. It replaces null node, leaf and problem
 * lists with empty immutable lists, so those getters never return null. Base directory, host name,
 * name, creation time, scan duration and the single scan problem are stored unchecked and may be
 * null. Lists passed in are kept by reference, not copied.
 */
package com.garnorio.scan.fsscanner.api;

import com.garnorio.scan.tool.api.ScanProblem;
import com.garnorio.scan.tool.api.SigGenScanLeaf;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.telnovia.blackduck.common.api.Version;

import java.time.Instant;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

public class SigGenScanContainerView {
    private final String baseDir;
    @Nullable
    private final String hostName;
    @Nullable
    private final String name;
    private final Version scannerVersion;
    private final Version signatureVersion;
    private final String ownerEntityKeyToken;
    @Nullable
    private final Instant createdOn;
    @Nullable
    private final Long timeToScan;
    private final List<SigGenScanNode> scanNodeList;
    private final List<SigGenScanLeaf> scanLeafList;
    /**
     * Kept beside scanProblemList and not checked, so it may be null even when the list has
     * entries.
     */
    private final ScanProblem scanProblem;
    private final List<ScanProblem> scanProblemList;

    /**
     * Throws NullPointerException with the quoted message when any of the three required values is
     * null. All other arguments are accepted as given.
     */
    public SigGenScanContainerView(String baseDir, String hostName, String name, Version scannerVersion, Version signatureVersion, String ownerEntityKeyToken, Instant createdOn, Long timeToScan,
            List<SigGenScanNode> scanNodeList, List<SigGenScanLeaf> scanLeafList, ScanProblem scanProblem, List<ScanProblem> scanProblemList) {
        this.baseDir = baseDir;
        this.hostName = hostName;
        this.name = name;
        this.scannerVersion = Objects.requireNonNull(scannerVersion, "Scanner version must be specified");
        this.signatureVersion = Objects.requireNonNull(signatureVersion, "Signature version must be specified");
        this.ownerEntityKeyToken = Objects.requireNonNull(ownerEntityKeyToken, "Owner entity key token must be specified");
        this.createdOn = createdOn;
        this.timeToScan = timeToScan;
        // Objects.requireNonNullElse needs Java 9 or later. A non-null list is stored as the
        // caller's own instance, so later changes by the caller show through getScanNodeList.
        this.scanNodeList = Objects.requireNonNullElse(scanNodeList, ImmutableList.of());
        this.scanLeafList = Objects.requireNonNullElse(scanLeafList, ImmutableList.of());
        this.scanProblem = scanProblem;
        this.scanProblemList = Objects.requireNonNullElse(scanProblemList, ImmutableList.of());
    }

    public String getBaseDir() {
        return baseDir;
    }

    public String getHostName() {
        return hostName;
    }

    public String getName() {
        return name;
    }

    public Version getScannerVersion() {
        return scannerVersion;
    }

    public Version getSignatureVersion() {
        return signatureVersion;
    }

    public String getOwnerEntityKeyToken() {
        return ownerEntityKeyToken;
    }

    public Instant getCreatedOn() {
        return createdOn;
    }

    /**
     * May return null, because the constructor stores timeToScan without a check.
     */
    public Long getTimeToScan() {
        return timeToScan;
    }

    public List<SigGenScanNode> getScanNodeList() {
        return scanNodeList;
    }

    public List<SigGenScanLeaf> getScanLeafList() {
        return scanLeafList;
    }

    public ScanProblem getScanProblem() {
        return scanProblem;
    }

    public List<ScanProblem> getScanProblemList() {
        return scanProblemList;
    }

    /**
     * Prints only the sizes of the three lists, so logging a large scan stays short. The size
     * calls cannot hit a null list, because the constructor substituted empty lists.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("baseDir", baseDir)
                .add("hostName", hostName)
                .add("name", name)
                .add("scannerVersion", scannerVersion)
                .add("signatureVersion", signatureVersion)
                .add("ownerEntityKeyToken", ownerEntityKeyToken)
                .add("createdOn", createdOn)
                .add("timeToScan", timeToScan)
                .add("scanNodeList.size()", scanNodeList.size())
                .add("scanLeafList.size()", scanLeafList.size())
                .add("scanProblem", scanProblem)
                .add("scanProblemList.size()", scanProblemList.size())
                .toString();
    }
}
