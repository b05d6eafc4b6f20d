package com.garnorio.scan.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

/**
 * A file of a scan that the service asks the client to process further (snippets, string search, upload).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ScanCandidateView {

    private final String uri;

    @JsonCreator
    public ScanCandidateView(@JsonProperty("uri") String uri) {
        this.uri = uri;
    }

    /** The URI of the file's scan node. */
    public String getUri() {
        return uri;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("uri", uri).toString();
    }
}
