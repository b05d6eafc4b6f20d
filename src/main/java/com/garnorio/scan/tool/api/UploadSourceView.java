/*
 * Carries one file's sha1, uri and raw bytes, bound from JSON by name, with equality that looks at
 * the contents of the byte array. Jackson reads a byte array property in its usual Base64 text
 * form.
 */
package com.garnorio.scan.tool.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import java.util.Arrays;
import java.util.Objects;

public class UploadSourceView {
    private final String sha1;

    private final String uri;

    private final byte[] bytes;

    @JsonCreator
    public UploadSourceView(@JsonProperty("sha1") String sha1, @JsonProperty("uri") String uri, @JsonProperty("bytes") byte[] bytes) {
        super();
        this.sha1 = sha1;
        this.uri = uri;
        // The array is stored and returned as the same reference, so changing it after
        // construction changes this view's equals and hashCode.
        this.bytes = bytes;
    }

    public String getUri() {
        return uri;
    }

    public String getSha1() {
        return sha1;
    }

    public byte[] getBytes() {
        return bytes;
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode hashes the element values, so two views with equal byte contents hash
        // alike, which matches Arrays.equals below.
        return Objects.hash(sha1, uri, Arrays.hashCode(bytes));
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj instanceof UploadSourceView) {
            final UploadSourceView node = (UploadSourceView) obj;

            return Objects.equals(sha1, node.getSha1()) && Objects.equals(uri, node.getUri()) && Arrays.equals(bytes, node.getBytes());
        }
        return false;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass()).add("sha1", sha1).add("uri", uri).add("bytes", bytes).toString();
    }
}
