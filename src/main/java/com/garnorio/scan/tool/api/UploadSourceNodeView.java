/*
 * Pairs a file's sha1 with its content as text, bound from JSON by name, and treats two nodes as
 * equal when both values match.
 */
package com.garnorio.scan.tool.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public class UploadSourceNodeView {

    private String sha1;
    private String content;

    @JsonCreator
    public UploadSourceNodeView(@JsonProperty("sha1") String sha1, @JsonProperty("content") String content) {
        // Neither value is checked, so either may be null; equals and hashCode still work then,
        // since Objects.equals and Objects.hash accept null.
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
            final UploadSourceNodeView other = (UploadSourceNodeView) obj;
            return Objects.equals(getSha1(), other.getSha1()) && Objects.equals(getContent(), other.getContent());
        }
        return false;
    }

}
