package com.garnorio.kb.match.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.telnovia.blackduck.common.api.SignatureType;

import java.util.List;

/**
 * Simple holder of Match information.
 *
 */
public class MatchHolder {

	/**
	 * The SignatureType that was matched.
	 */
	private final SignatureType signatureType;

	/**
	 * The best bulk matching nodes along with their metadata.
	 */
	private final List<NodeInfo> bestMatchedNodes;

	/**
	 * Constructor of a Match Holder: a simple holder of representation of a match.
	 *
	 * @param signatureType
	 * @param bestMatchedNodes
	 */
	public MatchHolder(@JsonProperty("signatureType") final SignatureType signatureType,
	        @JsonProperty("bestMatchedNodes") final ImmutableList<NodeInfo> bestMatchedNodes) {
		// Both arguments are required; null fails fast with NullPointerException.
		Preconditions.checkNotNull(signatureType);
		Preconditions.checkNotNull(bestMatchedNodes);
		this.signatureType = signatureType;
		this.bestMatchedNodes = bestMatchedNodes;
	}

	public SignatureType getSignatureType() {
		return this.signatureType;
	}

	public List<NodeInfo> getBestMatchedNodes() {
		return this.bestMatchedNodes;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		// Each node is added under the same "Node: " label, so the output repeats it once per
		// node, followed by the type and the count.
		final MoreObjects.ToStringHelper stringHelper = MoreObjects.toStringHelper(this).omitNullValues();
		for (final NodeInfo ni : this.bestMatchedNodes) {
			stringHelper.add("Node: ", ni);
		}
		return stringHelper.add("signatureType", this.signatureType)
		        .add("matchCount", this.bestMatchedNodes.size())
		        .toString();
	}

}
