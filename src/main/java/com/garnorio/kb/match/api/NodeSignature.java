/*
 * Holds one node's signature hashes keyed by SignatureType, plus optional deep directory and file
 * counts, and is built by Jackson from the named JSON properties. Equality and hashing rest on
 * nodeId alone, so two instances with different signatures or counts compare equal and share a
 * hash bucket.
 */
package com.garnorio.kb.match.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.telnovia.blackduck.common.api.SignatureType;

import java.util.Map;

import javax.validation.constraints.NotNull;

public class NodeSignature {
    private final String nodeId;

    private final Integer deepDirectoryCount;

    private final Integer deepFileCount;

    private final Map<SignatureType, String> signatures;

    public NodeSignature(@NotNull @JsonProperty("nodeId") final String nodeId,
            @NotNull @JsonProperty("signatures") final Map<SignatureType, String> signatures,
            @JsonProperty("deepDirectoryCount") final Integer deepDirectoryCount,
            @JsonProperty("deepFileCount") final Integer deepFileCount) {
        this.nodeId = nodeId;
        this.signatures = signatures;
        this.deepDirectoryCount = deepDirectoryCount;
        this.deepFileCount = deepFileCount;
    }

    public String getNodeId() {
        return nodeId;
    }

    public Map<SignatureType, String> getSignatures() {
        return signatures;
    }

    /**
     * Returns absent rather than null when the map has no hash for this type or maps it to null.
     */
    public Optional<String> getSignatureHash(@NotNull final SignatureType signatureType) {
        return Optional.fromNullable(this.signatures.get(signatureType));
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof NodeSignature)) {
            return false;
        }

        // Compares nodeId only, through isSimilarTo; signatures and counts play no part.
        return isSimilarTo((NodeSignature) o);
    }

    public Integer getDeepDirectoryCount() {
        return deepDirectoryCount;
    }

    public Integer getDeepFileCount() {
        return deepFileCount;
    }

    private boolean isSimilarTo(final NodeSignature o) {
        // A null nodeId on this instance makes this throw NullPointerException, since equals is
        // called on it directly.
        return nodeId.equals(o.getNodeId());
    }

    @Override
    public int hashCode() {
        return getNodeId().hashCode();
    }

    @Override
    public String toString() {
        // omitNullValues drops a null nodeId or signatures, but null counts are swapped for the
        // text "null", so both counts always appear.
        return MoreObjects.toStringHelper(this).omitNullValues()
                .add("nodeId", nodeId)
                .add("signatures", signatures)
                .add("deepDirectoryCount", deepDirectoryCount == null ? "null" : deepDirectoryCount)
                .add("deepFileCount", deepFileCount == null ? "null" : deepFileCount).toString();
    }
}
