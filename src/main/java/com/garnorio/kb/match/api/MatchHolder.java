/*
 * Pairs a signature type with the list of its best matched nodes, both checked non-null when
 * constructed, with constructor parameters named for the JSON properties signatureType and
 * bestMatchedNodes. The list arrives as a Guava ImmutableList and is stored as is, so callers
 * reading it through the List getter cannot modify it. toString reports only the type and the
 * number of matches, not the nodes themselves.
 */
package com.garnorio.kb.match.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.telnovia.blackduck.common.api.SignatureType;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class MatchHolder {
	private final SignatureType signatureType;
	private final List<NodeInfo> bestMatchedNodes;

	 /**
     * Constructor.
     *
     * @param signatureType Must be non-null
     * @param bestMatchedNodes Must be non-null
     */
    public MatchHolder(@JsonProperty("signatureType") final SignatureType signatureType,
            @JsonProperty("bestMatchedNodes") final ImmutableList<NodeInfo> bestMatchedNodes) {
        // Both checks run before any field is set, so a null type or list throws
        // NullPointerException and no half-built instance exists.
        Preconditions.checkNotNull(signatureType);
        Preconditions.checkNotNull(bestMatchedNodes);
        this.signatureType = signatureType;
        this.bestMatchedNodes = bestMatchedNodes;
    }

	public SignatureType getSignatureType() {
		return signatureType;
	}

	public List<NodeInfo> getBestMatchedNodes() {
		return bestMatchedNodes;
	}

	@Override
    public String toString() {
        return Objects.toStringHelper(this)
                .omitNullValues()
                .add("signatureType", signatureType)
                .add("matchCount", bestMatchedNodes.size()).toString();
    }
}
