/*
 * Adapts one synchronous IMatchApi lookup into a Callable so it can be queued on an executor; the
 * API, version and signatures are captured at construction and used unchanged when call runs.
 */
package com.garnorio.kb.match.async.impl;

import com.telnovia.blackduck.common.api.Version;
import com.garnorio.kb.match.api.IMatchApi;
import com.garnorio.kb.match.api.MatchHolder;
import com.garnorio.kb.match.api.NodeSignature;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.Callable;

public class MatchCollectionCmd implements Callable<Map<String, MatchHolder>> {

	private final IMatchApi api;

	private final Collection<NodeSignature> nodeSignatures;

	private final Version signatureVersion;

	public MatchCollectionCmd(final IMatchApi api, final Version signatureVersion,
			final Collection<NodeSignature> nodeSignatures) {
		this.api = api;
		this.nodeSignatures = nodeSignatures;
		this.signatureVersion = signatureVersion;
	}

	@Override
	public Map<String, MatchHolder> call() {
		// Any exception thrown by the API propagates out of call and surfaces through the
		// executor's future.
		return this.api.getMatches(this.signatureVersion, this.nodeSignatures);
	}
}
