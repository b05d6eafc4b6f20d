/*
 * Describes one stored scan: its owner, the host and base directory it covered, the scanner
 * version, timestamps, duration and creator. The four-argument constructors fill in what a client
 * supplies at creation and stamp createdOn with the current time. They leave id, lastModifiedOn,
 * timeToScan and createdByUserId for later setters. The no-argument constructor and the setters
 * let a serializer fill every field. ScanContainer copies the creation fields from a Scan when it
 * is built from one.
 */
package com.garnorio.scan.processor.api;

import com.garnorio.core.entitykey.api.IEntity;
import com.garnorio.core.validation.constraint.NotNullOrBlank;
import com.telnovia.blackduck.common.api.Version;
import com.google.common.base.Objects;

import java.net.URI;
import java.util.UUID;

import org.joda.time.DateTime;

public class Scan implements IEntity {

    private Version scannerVersion;

    /**
     * Stays null until setId is called, so a newly constructed Scan has no id.
     */
    private UUID id;

    /**
     * This field is marked not null or blank for validation only; the constructors and setters
     * assign it without any check of their own.
     */
    @NotNullOrBlank
    private String hostName;

    @NotNullOrBlank
    private String ownerEntityKeyToken;

    private DateTime lastModifiedOn;

    private DateTime createdOn;

    /* Elapsed time in ms for scan to complete. */
    private Long timeToScan;

    @NotNullOrBlank
    private String baseDir;

    private UUID createdByUserId;

    /**
     * Default constructor for serialization
     */
    public Scan() {
    }

    /**
     * Instantiates a scan object with the attributes set during the creation of the scan.
     *
     * @param scannerVersion
     *            The version of the scanner used to create the scan.
     * @param hostName
     *            The name of the host from which the scan was created.
     * @param ownerEntityKeyToken
     *            The unique identifier for the entity being associated with the scan.
     * @param baseDir
     *            The base directory taken as input during the creation of the scan.
     */
    public Scan(Version scannerVersion, String hostName, String ownerEntityKeyToken, String baseDir) {
        this.scannerVersion = scannerVersion;
        this.hostName = hostName;
        this.ownerEntityKeyToken = ownerEntityKeyToken;
        this.baseDir = baseDir;
        // The creation time is taken from the system clock in the default zone, so setCreatedOn is
        // needed to keep an earlier stored value.
        this.createdOn = new DateTime();
    }

    public Scan(Version scannerVersion, String hostName, String ownerEntityKeyToken, URI baseDir) {
        // Only the path part of the URI is kept and the scheme and host are dropped. For example,
        // file:/data/src gives /data/src, and a null URI gives a null baseDir.
        this(scannerVersion, hostName, ownerEntityKeyToken, baseDir != null ? baseDir.getPath() : null);
    }

    @Override
    public String getEntityType() {
        // Returns a fixed entity type code, the same for every Scan.
        return "SN";
    }

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public Version getScannerVersion() {
        return scannerVersion;
    }

    public void setScannerVersion(Version scannerVersion) {
        this.scannerVersion = scannerVersion;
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

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    /**
     * Reads the same field as getOwnerEntityKeyToken, and the overload below writes it like
     * setOwnerEntityKeyToken, under names without the get or set prefix.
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

    public DateTime getLastModifiedOn() {
        return lastModifiedOn;
    }

    public void setLastModifiedOn(DateTime lastModifiedOn) {
        this.lastModifiedOn = lastModifiedOn;
    }

    public DateTime getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(DateTime createdOn) {
        this.createdOn = createdOn;
    }

    public UUID getCreatedByUserId() {
        return createdByUserId;
    }

    public void setCreatedByUserId(UUID createdByUserId) {
        this.createdByUserId = createdByUserId;
    }

    @Override
    public String toString() {
        // Null fields are omitted, so a freshly built Scan prints no id, lastModifiedOn,
        // timeToScan or createdByUserId.
        return Objects.toStringHelper(this).omitNullValues()
                .add("id", id)
                .add("scannerVersion", scannerVersion)
                .add("hostName", hostName)
                .add("ownerEntityKeyToken", ownerEntityKeyToken)
                .add("baseDir", baseDir)
                .add("createdOn", createdOn)
                .add("lastModifiedOn", lastModifiedOn)
                .add("timeToScan", timeToScan)
                .add("createdByUserId", createdByUserId)
                .toString();
    }
}
