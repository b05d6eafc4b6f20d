/*
 * Carries one source file for upload: its sha1, its uri and its raw bytes. Jackson fills it from
 * JSON through the annotated constructor. equals and hashCode compare the byte array by its
 * contents rather than by identity, so two views built from separate arrays holding the same
 * bytes, with equal sha1 and uri, are equal and hash alike.
 */
package com.garnorio.scan.api;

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
    public UploadSourceView(@JsonProperty("sha1") final String sha1, @JsonProperty("uri") final String uri,
            @JsonProperty("bytes") final byte[] bytes) {
        this.sha1 = sha1;
        this.uri = uri;
        // The array is kept by reference and getBytes returns that same array, so the caller and
        // this view share it; writing to it after construction changes equals and hashCode.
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
        return Objects.hash(sha1, uri, Arrays.hashCode(bytes));
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof UploadSourceView) {
            UploadSourceView node = (UploadSourceView) obj;
            return Objects.equals(sha1, node.getSha1()) && Objects.equals(uri, node.getUri())
                    && Arrays.equals(bytes, node.getBytes());
        }
        return false;
    }


    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass()).add("sha1", sha1).add("uri", uri).add("bytes", bytes).toString();
    }

}
