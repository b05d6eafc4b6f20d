/*
 * Pairs a source's sha1 with its text content and is the element type of
 * UploadSourceContainerView's nodes list. Jackson reads both values from JSON properties of the
 * same names.
 */
package com.garnorio.scan.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public class UploadSourceNodeView {

    private String sha1;

    private String content;

    @JsonCreator
    public UploadSourceNodeView(@JsonProperty("sha1") final String sha1, @JsonProperty("content") final String content) {
        this.sha1 = sha1;
        this.content = content;
    }

    public String getSha1() {
        return sha1;
    }

    public String getContent() {
        return content;
    }

    @Override
    public int hashCode() {
        return Objects.hash(getSha1(), getContent());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof UploadSourceNodeView) {
            UploadSourceNodeView other = (UploadSourceNodeView) obj;
            // Both fields take part, so two nodes with the same sha1 but different content are
            // unequal; hashCode uses the same pair, which keeps it consistent with equals.
            return Objects.equals(getSha1(), other.getSha1()) && Objects.equals(getContent(), other.getContent());
        }
        return false;
    }

}
