/*
 * Holds the result of one scan run as a JSON-mapped value: a version, a scan id and type, an exit
 * status, error text, an upload target and a map of scan ids by scan type. Jackson builds it
 * through the annotated constructor. merge folds a second result into this one and returns a new
 * object: the first error text found wins, a non-success exit status wins, and the other result's
 * scan is added to the map. Equality and hashing cover every field except scanType.
 */
package com.garnorio.scan.cli.impl;

import com.garnorio.core.tool.util.ExitStatus;
import com.garnorio.scan.tool.api.ScanType;
import com.garnorio.scan.tool.api.client.SignedUrlDataView;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.lang3.ObjectUtils;

public class ScanOutput {

    @JsonProperty("version")
    private final String version;
    @JsonProperty("scanId")
    private final UUID scanId;
    @JsonProperty("exitStatus")
    private final ExitStatus exitStatus;
    @JsonProperty("errorMessage")
    private final String errorMessage;
    @JsonProperty("errorStackTrace")
    private final String errorStackTrace;
    @JsonProperty
    private final ScanType scanType;
    /**
     * Always an immutable copy, so the getter hands out a map that callers cannot change.
     */
    @JsonProperty("scans")
    private Map<ScanType, UUID> scans;
    @JsonProperty("uploadUrl")
    private final String uploadUrl;
    @JsonProperty("uploadUrlData")
    private final SignedUrlDataView uploadUrlData;

    @JsonCreator
    public ScanOutput(
        @JsonProperty("version") final String version,
        @JsonProperty("scanId") UUID scanId,
        @JsonProperty("scanType") ScanType scanType,
        @JsonProperty("exitStatus") ExitStatus exitStatus,
        @JsonProperty("errorMessage") String errorMessage,
        @JsonProperty("errorStackTrace") String errorStackTrace,
        @JsonProperty("scans") Map<ScanType, UUID> scans,
        @JsonProperty("uploadUrl") String uploadUrl,
        @JsonProperty("uploadUrlData") SignedUrlDataView uploadUrlData) {
        this.version = version;
        this.scanId = scanId;
        this.scanType = scanType;
        this.exitStatus = exitStatus;
        this.errorMessage = errorMessage;
        this.errorStackTrace = errorStackTrace;
        // Guava's copyOf rejects a null map and null keys or values, so scans must be supplied; a
        // null map throws NullPointerException.
        this.scans = ImmutableMap.copyOf(scans);
        this.uploadUrl = uploadUrl;
        this.uploadUrlData = uploadUrlData;
    }

    public String getVersion() {
        return version;
    }

    public UUID getScanId() {
        return scanId;
    }

    public ScanType getScanType() {
        return scanType;
    }

    public ExitStatus getExitStatus() {
        return exitStatus;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getErrorStackTrace() {
        return errorStackTrace;
    }

    public Map<ScanType, UUID> getScans() {
        return scans;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }

    public SignedUrlDataView getUploadUrlData() {
        return uploadUrlData;
    }

    /**
     * Version, scan id, type and upload fields always come from this object; other contributes
     * only its errors, its exit status and its own scan entry.
     */
    public ScanOutput merge(final ScanOutput other) {
        // This object's text wins when both have one; other's text is used only when this one is
        // null.
        final String errorMessage = ObjectUtils.firstNonNull(getErrorMessage(), other.getErrorMessage());
        final String errorStackTrace = ObjectUtils.firstNonNull(getErrorStackTrace(), other.getErrorStackTrace());
        // A failure on either side survives. SUCCESS here and a non-SUCCESS status X in other
        // gives X, while a non-SUCCESS status here is kept whatever other holds.
        ExitStatus exitStatus = getExitStatus().equals(ExitStatus.SUCCESS) ? other.getExitStatus() : getExitStatus();

        final ImmutableMap.Builder<ScanType, UUID> scanMapBuilder = ImmutableMap.builder();
        scanMapBuilder.putAll(getScans());
        // Guava's builder throws at build() if this type is already a key in the map, so each scan
        // type can be merged in at most once; a null type or id also throws.
        scanMapBuilder.put(other.getScanType(), other.getScanId());

        return new ScanOutput(getVersion(), getScanId(), getScanType(), exitStatus, errorMessage, errorStackTrace, scanMapBuilder.build(), getUploadUrl(), getUploadUrlData());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getVersion(), getScanId(), getExitStatus(), getErrorMessage(), getErrorStackTrace(), getScans(), getUploadUrl(), getUploadUrlData());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof ScanOutput) {
            final ScanOutput other = (ScanOutput) obj;
            return Objects.equals(getVersion(), other.getVersion()) &&
                Objects.equals(getScanId(), other.getScanId()) &&
                Objects.equals(getExitStatus(), other.getExitStatus()) &&
                Objects.equals(getErrorMessage(), other.getErrorMessage()) &&
                Objects.equals(getErrorStackTrace(), other.getErrorStackTrace()) &&
                Objects.equals(getUploadUrl(), other.getUploadUrl()) &&
                Objects.equals(getUploadUrlData(), other.getUploadUrlData()) &&
                Objects.equals(getScans(), other.getScans());
        }

        return false;
    }
}
