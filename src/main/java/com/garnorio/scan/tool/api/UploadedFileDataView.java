/*
 * Records that a file at a uri has a given sha1, bound from JSON by name; equality, hashing and
 * the text form all use both fields.
 */
package com.garnorio.scan.tool.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import java.util.Objects;

public class UploadedFileDataView {
    private final String uri;

    private final String sha1;

    @JsonCreator
    public UploadedFileDataView(@JsonProperty("uri") String uri, @JsonProperty("sha1") String sha1) {
        super();
        this.uri = uri;
        // Neither field is checked, so either may be null without breaking equals or hashCode.
        this.sha1 = sha1;
    }

    public String getUri() {
        return uri;
    }

    public String getSha1() {
        return sha1;
    }

    @Override
    public int hashCode() {
        return Objects.hash(uri, sha1);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj instanceof UploadedFileDataView) {
            final UploadedFileDataView node = (UploadedFileDataView) obj;

            return Objects.equals(uri, node.getUri()) && Objects.equals(sha1, node.getSha1());
        }
        return false;
    }

    @Override
    public String toString() {
        // Passing getClass() makes the text start with the simple class name, followed by uri and
        // sha1, e.g. UploadedFileDataView{uri=a, sha1=b}.
        return MoreObjects.toStringHelper(getClass()).add("uri", uri).add("sha1", sha1).toString();
    }
}
