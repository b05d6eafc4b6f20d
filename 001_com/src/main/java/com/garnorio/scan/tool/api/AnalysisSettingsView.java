/*
 * Holds four required integer analysis settings read from JSON, plus optional resource metadata,
 * as an immutable value. Jackson builds it through the four-argument constructor, which passes no
 * metadata to the full constructor, so code must use the five-argument form to attach metadata.
 * Unknown JSON properties are skipped instead of failing the read. Equality, hashing and the
 * string form all cover the same five values, so two instances with equal settings but different
 * metadata are not equal.
 */
package com.garnorio.scan.tool.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import java.util.Objects;

import javax.annotation.Nullable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AnalysisSettingsView {
    @JsonProperty("customSignatureMatchDepth")
    private final Integer customSignatureMatchDepth;

    @JsonProperty("maximumSnippetFileSize")
    private final Integer maximumSnippetFileSize;

    @JsonProperty("fileDependencyAllowDupDepth")
    private final Integer fileDependencyAllowDupDepth;

    @JsonProperty("minimumScanInterval")
    private final Integer minimumScanInterval;

    /**
     * Left out of field-based mapping; it is set only through the five-argument constructor and
     * exposed by the getter, which carries the _meta name.
     */
    @JsonIgnore
    private final MetaDataView metadata;

    /**
     * Creator used for JSON. If any of the four settings is absent or null, construction fails,
     * because the delegated constructor rejects nulls.
     */
    @JsonCreator
    public AnalysisSettingsView(@JsonProperty("customSignatureMatchDepth") Integer customSignatureMatchDepth, @JsonProperty("maximumSnippetFileSize") Integer maximumSnippetFileSize, @JsonProperty("fileDependencyAllowDupDepth") Integer fileDependencyAllowDupDepth,
            @JsonProperty("minimumScanInterval") Integer minimumScanInterval) {
        this(customSignatureMatchDepth, maximumSnippetFileSize, fileDependencyAllowDupDepth, minimumScanInterval, null);
    }

    public AnalysisSettingsView(Integer customSignatureMatchDepth, Integer maximumSnippetFileSize, Integer fileDependencyAllowDupDepth,
            Integer minimumScanInterval, MetaDataView metadata) {

        // Objects.requireNonNull throws NullPointerException for a null setting, so each getter
        // for a setting returns a non-null Integer; only metadata may be null.
        this.customSignatureMatchDepth = Objects.requireNonNull(customSignatureMatchDepth);
        this.maximumSnippetFileSize = Objects.requireNonNull(maximumSnippetFileSize);
        this.fileDependencyAllowDupDepth = Objects.requireNonNull(fileDependencyAllowDupDepth);
        this.minimumScanInterval = Objects.requireNonNull(minimumScanInterval);
        this.metadata = metadata;
    }

    public Integer getCustomSignatureMatchDepth() {
        return customSignatureMatchDepth;
    }

    public Integer getMaximumSnippetFileSize() {
        return maximumSnippetFileSize;
    }

    public Integer getFileDependencyAllowDupDepth() {
        return fileDependencyAllowDupDepth;
    }

    public Integer getMinimumScanInterval() {
        return minimumScanInterval;
    }

    @JsonProperty("_meta")
    public MetaDataView getMetadata() {
        return metadata;
    }

    @Override
    public int hashCode() {
        return Objects.hash(getCustomSignatureMatchDepth(), getMaximumSnippetFileSize(), getFileDependencyAllowDupDepth(), getMinimumScanInterval(), getMetadata());
    }

    /**
     * Uses instanceof, so a subclass instance can compare equal to this class. Objects.equals
     * handles nulls, which matters here only for metadata.
     */
    @Override
    public boolean equals(@Nullable Object obj) {
        boolean result = false;
        if (obj instanceof AnalysisSettingsView) {
            AnalysisSettingsView compare = (AnalysisSettingsView) obj;
            result = Objects.equals(compare.getCustomSignatureMatchDepth(), getCustomSignatureMatchDepth()) && Objects.equals(compare.getMaximumSnippetFileSize(), getMaximumSnippetFileSize())
                    && Objects.equals(compare.getFileDependencyAllowDupDepth(), getFileDependencyAllowDupDepth()) && Objects.equals(compare.getMinimumScanInterval(), getMinimumScanInterval())
                    && Objects.equals(compare.getMetadata(), getMetadata());
        }
        return result;
    }

    /**
     * The settings are never null, so omitNullValues can drop only the metadata entry.
     */
    @Override
    public String toString() {
        // @formatter:off
        return MoreObjects.toStringHelper(getClass())
                .omitNullValues()
                .add("customSignatureMatchDepth", getCustomSignatureMatchDepth())
                .add("maximumSnippetFileSize", getMaximumSnippetFileSize())
                .add("fileDependencyAllowDupDepth", getFileDependencyAllowDupDepth())
                .add("minimumScanInterval", getMinimumScanInterval())
                .add("metadata", getMetadata())
                .toString();
        // @formatter:on
    }

}
