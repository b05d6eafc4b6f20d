/*
 * Holds a scan's header as an entity: scanner and signature versions, host, owner token, base
 * directory, timestamps, elapsed time and a status with its message. The no-argument constructor
 * leaves every field null for a mapper to fill. The two five-argument constructors stamp
 * createdOn, and the URI form hands its path to the String form. ScanContainer copies the header
 * fields from here, but not the status pair or the audit fields lastModifiedOn and
 * createdByUserId.
 */
package com.garnorio.scan.scanner.api;

import com.garnorio.core.entitykey.api.IEntity;
import com.garnorio.core.validation.constraint.NotNullOrBlank;
import com.telnovia.blackduck.common.api.Version;
import com.garnorio.scan.siggen.api.Status;
import com.google.common.base.Objects;

import java.net.URI;
import java.util.UUID;

import org.joda.time.DateTime;

public class Scan implements IEntity {

    private Version scannerVersion;
    /**
     * Kept apart from scannerVersion and carried into ScanContainer as its own field, so the two
     * versions can differ.
     */
    private Version signatureVersion;
    private UUID id;
    @NotNullOrBlank
    private String hostName;
    @NotNullOrBlank
    private String ownerEntityKeyToken;
    private DateTime lastModifiedOn;
    private DateTime createdOn;
    /**
     * Null until setTimeToScan is called; ScanContainer copies it unchanged.
     */
    private Long timeToScan;
    @NotNullOrBlank
    private String baseDir;
    private UUID createdByUserId;

    /**
     * No constructor sets status or statusMessage, so a new scan starts with both null until the
     * setters run.
     */
    private Status status;

    private String statusMessage;

    /**
     * Every field stays null here, createdOn included.
     */
    public Scan() {
        super();
    }

    public Scan(Version scannerVersion, Version signatureVersion, String hostName, String ownerEntityKeyToken, String baseDir) {
        super();
        this.scannerVersion = scannerVersion;
        this.signatureVersion = signatureVersion;
        this.hostName = hostName;
        this.ownerEntityKeyToken = ownerEntityKeyToken;
        this.baseDir = baseDir;
        // Only this constructor stamps createdOn with the current time; the no-argument one leaves
        // it null for a later setter or mapper.
        this.createdOn = new DateTime();
    }

    public Scan(Version scannerVersion, Version signatureVersion, String hostName, String ownerEntityKeyToken, URI baseDir) {
        // Keeps only the URI's path, dropping scheme and host, so "file:/home/x" is stored as
        // "/home/x".
        this(scannerVersion, signatureVersion, hostName, ownerEntityKeyToken, baseDir != null ? baseDir.getPath() : null);
    }

    @Override
    public String getEntityType() {
        // Entity type code for scans; it is what would sit before the '#' in an owner token naming
        // a scan.
        return "SN";
    }

    /**
     * Null until setId is called, since no constructor assigns an id.
     */
    @Override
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

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    /**
     * Fluent-style accessor pair over the same field as get/setOwnerEntityKeyToken.
     */
    public String ownerEntityKeyToken() {
        return this.ownerEntityKeyToken;
    }

    public void ownerEntityKeyToken(String ownerEntityKeyToken) {
        this.ownerEntityKeyToken = ownerEntityKeyToken;
    }

    /**
     * Gets the base directory path of the scan.
     */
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

    /**
     * Replaces the timestamp stamped by the five-argument constructors, for example when a stored
     * scan is mapped back in.
     */
    public void setCreatedOn(DateTime createdOn) {
        this.createdOn = createdOn;
    }

    public UUID getCreatedByUserId() {
        return createdByUserId;
    }

    public void setCreatedByUserId(UUID createdByUserId) {
        this.createdByUserId = createdByUserId;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    /**
     * Only non-null fields are printed, and status and statusMessage are not part of the output.
     */
    @Override
    public String toString() {
        return Objects.toStringHelper(this).omitNullValues().add("id", id).add("scannerVersion", scannerVersion).add("signatureVersion", signatureVersion).add("hostName", hostName)
                .add("ownerEntityKeyToken", ownerEntityKeyToken).add("baseDir", baseDir).add("createdOn", createdOn).add("lastModifiedOn", lastModifiedOn).add("timeToScan", timeToScan)
                .add("createdByUserId", createdByUserId).toString();
    }

}
