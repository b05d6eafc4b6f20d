/*
 * Immutable holder for a version string and its resource metadata. The creator fills both from
 * JSON under version and _meta, and unknown properties are ignored.
 */
package com.garnorio.scan.tool.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BlackDuckVersionView {

    @JsonProperty("version")
    private final String version;

    /**
     * Excluded from field-based mapping; the creator parameter is what fills it from _meta.
     */
    @JsonIgnore
    private final MetaDataView resourceMetadata;

    @JsonCreator
    public BlackDuckVersionView(@JsonProperty("version") String version, @JsonProperty("_meta") MetaDataView resourceMetadata) {
        this.resourceMetadata = resourceMetadata;
        this.version = version;
    }

    public String getVersion() {
        return version;
    }

    public MetaDataView getResourceMetadata() {
        return resourceMetadata;
    }
}
