/*
 * Reports the match service as healthy only when a lookup with a fixed version and signature set
 * returns at least one entry. The inputs are checked for null once in the constructor and then
 * reused on every check.
 */
package com.garnorio.kb.match.client;

import com.telnovia.blackduck.common.api.Version;
import com.garnorio.kb.match.api.IMatchApi;
import com.garnorio.kb.match.api.MatchHolder;
import com.garnorio.kb.match.api.NodeSignature;
import com.google.common.base.Preconditions;
import com.yammer.metrics.core.HealthCheck;

import java.util.Collection;
import java.util.Map;

/**
 * Verify connection to the KbMatch.
 */
public class KbMatchHealthCheck extends HealthCheck {

	private final Version signatureVersion;

	private final Collection<NodeSignature> nodeSignatures;

	private final IMatchApi matchApi;

	public KbMatchHealthCheck(final Version signatureVersion, final Collection<NodeSignature> nodeSignatures,
			final IMatchApi matchApi) {
		super("kb-match");

		Preconditions.checkNotNull(signatureVersion, "Signature version must be initialized.");
		Preconditions.checkNotNull(nodeSignatures, "Node signatures must be initialized.");
		Preconditions.checkNotNull(matchApi, "Match API must be initialized.");
		this.signatureVersion = signatureVersion;
		this.nodeSignatures = nodeSignatures;
		this.matchApi = matchApi;
	}

	@Override
	protected Result check() {
		// Starts as unhealthy, so a null or empty map leaves this result in place.
		Result result = Result.unhealthy("Result not present");
		// An exception thrown by the lookup is not caught here and leaves check.
		Map<String, MatchHolder> matchHolderMap = matchApi.getMatches(signatureVersion, nodeSignatures);
		if (null != matchHolderMap && !matchHolderMap.isEmpty()) {
			result = Result.healthy();
		}
		return result;
	}

}
