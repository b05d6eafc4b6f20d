/*
 * Holds the header values of a protobuf BDIO document in final fields set once by the constructor.
 * ProtobufBdioWriter.encode(BdioHeader) reads them through the getters and writes fields 1 to 20;
 * writeHeader then puts those bytes in the zip entry bdio-header.pb after flushing any pending
 * node entry.
 */
package com.garnorio.bdio.proto.api;

import java.time.Instant;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * What a protobuf BDIO document is about: the scan, who made it and when.
 */
public final class BdioHeader {
    /**
     * String fields go through writeString, which skips null, so a null value here leaves its
     * field out of the header message whether or not it is marked nullable.
     */
    private final String id;
    private final String scanType;
    private final String codeLocationName;
    @Nullable
    private final String projectName;
    @Nullable
    private final String versionName;
    private final String publisherName;
    private final String publisherVersion;
    private final String signatureVersion;
    private final String hostName;
    /**
     * Encoded as a nested Timestamp under field 10, with epoch seconds as field 1 and nanoseconds
     * as field 2; for example, one second and 500 nanoseconds after the epoch gives 1 and 500. The
     * field is left out when null.
     */
    private final Instant creationTime;
    @Nullable
    private final String sourceRepository;
    @Nullable
    private final String sourceBranch;
    @Nullable
    private final String projectGroupName;
    /**
     * Encoded as its toString text in field 14, or left out when null.
     */
    @Nullable
    private final UUID correlationId;
    @Nullable
    private final Long matchConfidenceThreshold;
    private final String baseDir;
    /**
     * Both flags are always written, as fields 17 and 18, false included.
     */
    private final boolean withStringSearch;
    private final boolean withSnippetMatching;
    /**
     * Boxed so that three states reach the output: null leaves field 19 out, while false and true
     * are written, letting a reader tell unset apart from false.
     */
    @Nullable
    private final Boolean retainUnmatchedFiles;
    /**
     * Always written as field 20 by writeInt64, even when zero.
     */
    private final long fileSystemSizeInBytes;

    public BdioHeader(String id, String scanType, String codeLocationName, @Nullable String projectName,
            @Nullable String versionName, String publisherName, String publisherVersion, String signatureVersion,
            String hostName, Instant creationTime, @Nullable String sourceRepository, @Nullable String sourceBranch,
            @Nullable String projectGroupName, @Nullable UUID correlationId, @Nullable Long matchConfidenceThreshold,
            String baseDir, boolean withStringSearch, boolean withSnippetMatching, @Nullable Boolean retainUnmatchedFiles,
            long fileSystemSizeInBytes) {
        this.id = id;
        this.scanType = scanType;
        this.codeLocationName = codeLocationName;
        this.projectName = projectName;
        this.versionName = versionName;
        this.publisherName = publisherName;
        this.publisherVersion = publisherVersion;
        this.signatureVersion = signatureVersion;
        this.hostName = hostName;
        this.creationTime = creationTime;
        this.sourceRepository = sourceRepository;
        this.sourceBranch = sourceBranch;
        this.projectGroupName = projectGroupName;
        this.correlationId = correlationId;
        this.matchConfidenceThreshold = matchConfidenceThreshold;
        this.baseDir = baseDir;
        this.withStringSearch = withStringSearch;
        this.withSnippetMatching = withSnippetMatching;
        this.retainUnmatchedFiles = retainUnmatchedFiles;
        this.fileSystemSizeInBytes = fileSystemSizeInBytes;
    }

    public String getId() { return id; }
    public String getScanType() { return scanType; }
    public String getCodeLocationName() { return codeLocationName; }
    @Nullable public String getProjectName() { return projectName; }
    @Nullable public String getVersionName() { return versionName; }
    public String getPublisherName() { return publisherName; }
    public String getPublisherVersion() { return publisherVersion; }
    public String getSignatureVersion() { return signatureVersion; }
    public String getHostName() { return hostName; }
    public Instant getCreationTime() { return creationTime; }
    @Nullable public String getSourceRepository() { return sourceRepository; }
    @Nullable public String getSourceBranch() { return sourceBranch; }
    @Nullable public String getProjectGroupName() { return projectGroupName; }
    @Nullable public UUID getCorrelationId() { return correlationId; }
    @Nullable public Long getMatchConfidenceThreshold() { return matchConfidenceThreshold; }
    public String getBaseDir() { return baseDir; }
    public boolean isWithStringSearch() { return withStringSearch; }
    public boolean isWithSnippetMatching() { return withSnippetMatching; }
    @Nullable public Boolean getRetainUnmatchedFiles() { return retainUnmatchedFiles; }
    public long getFileSystemSizeInBytes() { return fileSystemSizeInBytes; }
}
