/*
 * Immutable summary of one scan that Jackson can both build and write as JSON. The constructor
 * takes every value by JSON property name, wraps the four values that may be absent in Optional,
 * and stores the rest as given. Getters return the stored values. equals, hashCode and toString
 * all read through those getters over the same fourteen fields, so a new field must be added to
 * all three to keep them consistent.
 */
package com.garnorio.scan.api;

import com.garnorio.core.app.api.ResourceMetadata;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;

import org.joda.time.DateTime;

public class ScanSummaryView {
    @JsonProperty
    private final Status status;

    @JsonProperty
    private final String statusMessage;

    @JsonProperty
    private final DateTime createdAt;

    @JsonProperty
    private final DateTime updatedAt;

    /**
     * Never null after construction: a null creator name becomes Optional.empty(), so callers test
     * for presence rather than for null.
     */
    @JsonProperty
    private final Optional<String> createdByUserName;

    @JsonProperty
    private final Optional<Long> scanSize;

    @JsonProperty
    private final String serverVersion;

    /**
     * Unlike the size and count fields, this is stored as given and can be null.
     */
    @JsonProperty
    private final Long matchCount;

    @JsonProperty
    private final Optional<Long> directoryCount;

    @JsonProperty
    private final Optional<Long> fileCount;

    @JsonProperty
    private final String baseDirectory;

    @JsonProperty
    private final String hostName;

    @JsonProperty
    private final ScanType scanType;

    /**
     * Ignored on the field so that it is written only through getResourceMetadata under the name
     * _meta; the constructor reads it back from the same _meta property.
     */
    @JsonIgnore
    private final ResourceMetadata resourceMetadata;

    public ScanSummaryView(@JsonProperty("serverVersion") String serverVersion, @JsonProperty("status") Status status,
            @JsonProperty("statusMessage") String statusMessage, @JsonProperty("createdAt") DateTime createdAt,
            @JsonProperty("updateAt") DateTime updatedAt,
            @JsonProperty("createdByUserName") String createdByUserName, @JsonProperty("scanSize") Long scanSize,
            @JsonProperty("matchCount") Long matchCount,
            @JsonProperty("directoryCount") @Nullable Long directoryCount,
            @JsonProperty("fileCount") @Nullable Long fileCount, @JsonProperty("baseDirectory") String baseDirectory,
            @JsonProperty("hostName") String hostName, @JsonProperty("scanType") ScanType scanType,
            @JsonProperty("_meta") ResourceMetadata resourceMetadata) {
        this.serverVersion = serverVersion;
        this.status = status;
        this.statusMessage = statusMessage;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        // ofNullable maps a missing value to Optional.empty(). For example, a null scanSize yields
        // an empty Optional while 0L yields Optional.of(0L), so zero and absent stay distinct.
        this.createdByUserName = Optional.ofNullable(createdByUserName);
        this.scanSize = Optional.<Long> ofNullable(scanSize);
        this.matchCount = matchCount;
        this.directoryCount = Optional.<Long> ofNullable(directoryCount);
        this.fileCount = Optional.<Long> ofNullable(fileCount);
        this.baseDirectory = baseDirectory;
        this.hostName = hostName;
        this.scanType = scanType;
        this.resourceMetadata = resourceMetadata;
    }

    public String getServerVersion() {
        return serverVersion;
    }

    public Status getStatus() {
        return status;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public DateTime getCreatedAt() {
        return createdAt;
    }

    public DateTime getUpdatedAt() {
        return updatedAt;
    }

    public Optional<String> getCreatedByUserName() {
        return createdByUserName;
    }

    public Optional<Long> getScanSize() {
        return scanSize;
    }

    public Long getMatchCount() {
        return matchCount;
    }

    public Optional<Long> getDirectoryCount() {
        return directoryCount;
    }

    public Optional<Long> getFileCount() {
        return fileCount;
    }

    public String getBaseDirectory() {
        return baseDirectory;
    }

    public String getHostName() {
        return hostName;
    }

    public ScanType getScanType() {
        return scanType;
    }

    /**
     * Annotating the getter instead of the field gives the JSON name _meta, matching the
     * constructor parameter so a written summary reads back with its metadata.
     */
    @JsonProperty("_meta")
    public ResourceMetadata getResourceMetadata() {
        return resourceMetadata;
    }

    @Override
    public int hashCode() {
        // Covers the same fields as equals; Optional fields hash by their content, so two empty
        // Optionals hash alike.
        return Objects.hash(getStatus(), getStatusMessage(), getCreatedAt(), getUpdatedAt(), getCreatedByUserName(),
                getScanSize(), getServerVersion(), getMatchCount(), getDirectoryCount(), getFileCount(),
                getBaseDirectory(), getHostName(), getScanType(), getResourceMetadata());
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        boolean result = false;
        // Anything that is not a ScanSummaryView, including null, fails instanceof and leaves
        // result false; subclasses pass the check.
        if (obj instanceof ScanSummaryView) {
            final ScanSummaryView scanSummaryView = (ScanSummaryView) obj;
            result = Objects.equals(scanSummaryView.getStatus(), getStatus())
                    && Objects.equals(scanSummaryView.getStatusMessage(), getStatusMessage()) && Objects.equals(scanSummaryView.getCreatedAt(), getCreatedAt())
                    && Objects.equals(scanSummaryView.getUpdatedAt(), getUpdatedAt()) && Objects.equals(scanSummaryView.getCreatedByUserName(), getCreatedByUserName())
                    && Objects.equals(scanSummaryView.getScanSize(), getScanSize()) && Objects.equals(scanSummaryView.getServerVersion(), getServerVersion())
                    && Objects.equals(scanSummaryView.getMatchCount(), getMatchCount()) && Objects.equals(scanSummaryView.getDirectoryCount(), getDirectoryCount())
                    && Objects.equals(scanSummaryView.getFileCount(), getFileCount()) && Objects.equals(scanSummaryView.getBaseDirectory(), getBaseDirectory())
                    && Objects.equals(scanSummaryView.getHostName(), getHostName()) && Objects.equals(scanSummaryView.getScanType(), getScanType())
                    && Objects.equals(scanSummaryView.getResourceMetadata(), getResourceMetadata());
        }

        return result;
    }

    @Override
    public String toString() {
        // omitNullValues drops null plain fields such as a missing statusMessage. The Optional
        // fields are never null, so an absent scanSize still prints as Optional.empty.
        return MoreObjects.toStringHelper(getClass()).omitNullValues().add("status", getStatus()).add("statusMessage", getStatusMessage()).add("createdAt", getCreatedAt())
                .add("updatedAt", getUpdatedAt()).add("createdByUserName", getCreatedByUserName()).add("scanSize", getScanSize()).add("serverVersion", getServerVersion())
                .add("matchCount", getMatchCount()).add("directoryCount", getDirectoryCount()).add("fileCount", getFileCount()).add("baseDirectory", getBaseDirectory())
                .add("hostName", getHostName()).add("scanType", getScanType()).add("resourceMetadata", getResourceMetadata()).toString();
    }

}
