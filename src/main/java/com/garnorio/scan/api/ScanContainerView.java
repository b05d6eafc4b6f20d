/*
 * Carries one scan's metadata together with its nodes and reported problems, in a shape Jackson
 * can write and read back. An instance can come from a ScanView plus the lists, from another
 * instance with a new scan time, project and release, or from Jackson through the annotated
 * constructor. Every path routes the two lists through private setters, so they are never null,
 * which lets getFileCount and toString call size() without checks. Name, project and release are
 * held as Optionals, and their public setters wrap nulls.
 */
package com.garnorio.scan.api;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.google.common.base.MoreObjects;
import com.telnovia.blackduck.common.api.Version;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * Fixes the order of properties in the JSON output; a property not named in this list is written
 * after the listed ones.
 */
@JsonPropertyOrder({"scannerVersion", "signatureVersion", "scanId", "ownerEntityKeyToken", "createdOn", "timeToScan", "name", "hostName", "baseDir", "project", "release", "scanNodeList", "scanProblem", "scanProblemList" })
public class ScanContainerView {
    private ScanProblem scanProblem;
    private List<ScanProblem> scanProblemList;
    private List<ScanNode> scanNodeList;
    private Version scannerVersion;
    private Version signatureVersion;
    private UUID scanId;
    private String hostName;
    private String ownerEntityKeyToken;
    private DateTime createdOn;
    private Long timeToScan;
    private String baseDir;
    // The three Optionals start empty, so a constructor path that skips them, such as a null scan,
    // leaves them empty rather than null.
    private Optional<String> name = Optional.empty();
    private Optional<String> project = Optional.ofNullable(null);
    private Optional<String> release = Optional.ofNullable(null);

    public ScanContainerView(final ScanView scan, final ScanProblem scanProblem, final List<ScanProblem> scanProblemList, final List<ScanNode> scanNodeList, final Optional<String> project,
            final Optional<String> release) {

        // With a null scan only the problem fields and lists are set: id, dates, versions and
        // other metadata stay null, and name, project and release stay empty even when project or
        // release arguments are given.
        if (scan != null) {
            scanId = scan.getId();
            createdOn = scan.getCreatedOn();
            timeToScan = scan.getTimeToScan();
            scannerVersion = scan.getScannerVersion();
            signatureVersion = scan.getSignatureVersion();
            hostName = scan.getHostName();
            ownerEntityKeyToken = scan.getOwnerEntityKeyToken();
            baseDir = scan.getBaseDir();
            // A scan without a name becomes Optional.empty() instead of null.
            name = Optional.ofNullable(scan.getName());
            // The Optional arguments are stored as passed, so a null Optional here makes
            // getProject or getRelease return null.
            this.project = project;
            this.release = release;
        }
        this.scanProblem = scanProblem;
        // Non-null lists are stored by reference, so later changes to the caller's list show
        // through the getters.
        setScanProblemList(scanProblemList);
        setScanNodeList(scanNodeList);
    }

    // Copies every field of the given container except timeToScan, project and release, which come
    // from the arguments. The lists and other objects are shared rather than copied, and a null
    // container throws NullPointerException.
    public ScanContainerView(final ScanContainerView scanContainer, final long timeToScan, final Optional<String> project,
            final Optional<String> release) {
        this(scanContainer.getScanProblem(), scanContainer.getScanProblemList(), scanContainer.getScanNodeList(), scanContainer.getScannerVersion(), scanContainer.getSignatureVersion(), scanContainer
                .getScanId(), scanContainer.getHostName(), scanContainer.getOwnerEntityKeyToken(), scanContainer.getCreatedOn(), timeToScan, scanContainer.getBaseDir(), scanContainer.getName(), project,
                release);
    }

    // Jackson builds instances from JSON through this constructor; arguments are stored as given,
    // and only the two lists get a null check.
    public ScanContainerView(@JsonProperty("scanProblem") final ScanProblem scanProblem, @JsonProperty("scanProblemList") final List<ScanProblem> scanProblemList,
            @JsonProperty("scanNodeList") final List<ScanNode> scanNodeList,
            @JsonProperty("scannerVersion") final Version scannerVersion, @JsonProperty("signatureVersion") final Version signatureVersion, @JsonProperty("scanId") final UUID scanId,
            @JsonProperty("hostName") final String hostName, @JsonProperty("ownerEntityKeyToken") final String ownerEntityKeyToken,
            @JsonProperty("createdOn") final DateTime createdOn, @JsonProperty("timeToScan") final Long timeToScan, @JsonProperty("baseDir") final String baseDir, @JsonProperty("name") final Optional<String> name, @JsonProperty("project") final Optional<String> project, @JsonProperty("release") final Optional<String> release) {
        this.scanProblem = scanProblem;
        this.scannerVersion = scannerVersion;
        this.signatureVersion = signatureVersion;
        this.scanId = scanId;
        this.hostName = hostName;
        this.ownerEntityKeyToken = ownerEntityKeyToken;
        this.createdOn = createdOn;
        this.timeToScan = timeToScan;
        this.baseDir = baseDir;
        this.name = name;
        this.project = project;
        this.release = release;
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

    public void setScanId(final UUID scanId) {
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

    // Counts every node in the list whatever its type, and gives 0 when the list was null or
    // empty; JsonIgnore keeps this derived value out of the JSON.
    @JsonIgnore
    public long getFileCount() {
        return scanNodeList.size();
    }

    public Optional<String> getName() {
        return name;
    }

    // The setters wrap null into an empty Optional, unlike the constructors, which store a given
    // Optional as it is.
    public void setName(final String name) {
        this.name = Optional.ofNullable(name);
    }

    public Optional<String> getProject() {
        return project;
    }

    public void setProject(final String project) {
        this.project = Optional.ofNullable(project);
    }

    public Optional<String> getRelease() {
        return release;
    }

    public void setRelease(final String release) {
        this.release = Optional.ofNullable(release);
    }

    // Prints only the sizes of the two lists, not their contents, so output length does not grow
    // with the number of nodes.
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("scanId", scanId).add("createdOn", createdOn).add("timeToScan", timeToScan).add("scannerVersion", scannerVersion)
                .add("signatureVersion", signatureVersion).add("hostName", hostName).add("ownerEntityKeyToken", ownerEntityKeyToken).add("baseDir", baseDir).add("name", name)
                .add("project", project).add("release", release).add("scanProblem", scanProblem).add("scanProblemList.size()", scanProblemList.size()).add("scanNodeList.size()", scanNodeList.size())
                .toString();
    }

    // Replaces null with Collections.emptyList(), which is immutable, so adding to the list
    // returned by getScanNodeList then throws UnsupportedOperationException.
    private void setScanNodeList(final List<ScanNode> scanNodeList) {
        if (scanNodeList == null) {
            this.scanNodeList = Collections.emptyList();
        } else {
            this.scanNodeList = scanNodeList;
        }
    }

    private void setScanProblemList(final List<ScanProblem> scanProblemList) {
        if (scanProblemList == null) {
            this.scanProblemList = Collections.emptyList();
        } else {
            this.scanProblemList = scanProblemList;
        }
    }

}
