/*
 * Immutable value for one scanned file node, built by Jackson from uri, hash, fingerprints and
 * cleanSha1 strings. equals and hashCode both cover all four fields and compare them null-safely.
 * Two nodes are therefore equal only when every field matches, and they hash alike when they are
 * equal.
 */
package com.garnorio.scan.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import java.util.Objects;

public class FingerprintScanNodeView {
    private final String uri;

    private final String hash;

    private final String fingerprints;

    private final String cleanSha1;

    @JsonCreator
    public FingerprintScanNodeView(@JsonProperty("uri") String uri, @JsonProperty("hash") String hash,
            @JsonProperty("fingerprints") String fingerprints, @JsonProperty("cleanSha1") String cleanSha1) {
        this.uri = uri;
        this.hash = hash;
        this.fingerprints = fingerprints;
        this.cleanSha1 = cleanSha1;
    }

    public String getUri() {
        return uri;
    }

    public String getHash() {
        return hash;
    }

    public String getFingerprints() {
        return fingerprints;
    }

    public String getCleanSha1() {
        return cleanSha1;
    }

    /**
     * Objects.hash accepts null fields and covers the same four fields as equals, which keeps the
     * two methods consistent.
     */
    @Override
    public int hashCode() {
        return Objects.hash(uri, hash, fingerprints, cleanSha1);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        // instanceof returns false for null, and also accepts subclasses.
        if (obj instanceof FingerprintScanNodeView) {
            FingerprintScanNodeView node = (FingerprintScanNodeView) obj;
            return Objects.equals(uri, node.getUri())
                    && Objects.equals(hash, node.getHash())
                    && Objects.equals(fingerprints, node.getFingerprints())
                    && Objects.equals(cleanSha1, node.getCleanSha1());
        }

        return false;
    }

    @Override
    public String toString() {
        // toStringHelper(getClass()) labels the output with the runtime class's simple name.
        return MoreObjects.toStringHelper(getClass())
                .add("uri", uri)
                .add("hash", hash)
                .add("fingerprints", fingerprints)
                .add("cleanSha1", cleanSha1)
                .toString();
    }

}
