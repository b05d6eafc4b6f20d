/*
 * Runs KB match lookups off the caller's thread. getMatches wraps its arguments in a
 * MatchCollectionCmd, submits it to the shared listening executor and returns the pending result
 * as a KbFuture, so the blocking IMatchApi call happens on an executor thread.
 */
package com.garnorio.kb.match.async.impl;

import com.garnorio.core.async.KbAsync;
import com.garnorio.core.async.KbFuture;
import com.garnorio.core.debug.log.DebugLoggerRegistry;
import com.garnorio.core.validation.constraint.NoNullElement;
import com.telnovia.blackduck.common.api.Version;
import com.garnorio.kb.match.api.IMatchApi;
import com.garnorio.kb.match.api.MatchHolder;
import com.garnorio.kb.match.api.NodeSignature;
import com.garnorio.kb.match.async.api.IKbMatchAsyncApi;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import javax.validation.constraints.NotNull;

public class KbMatchAsyncApi extends KbAsync implements IKbMatchAsyncApi {

	/**
	 * A single executor is shared by every call, and each getMatches submits exactly one task to
	 * it.
	 */
	private final ListeningExecutorService kbMatchExecutors;

	private final IMatchApi api;

	private final int kbMatchTimeout;

	public KbMatchAsyncApi(final DebugLoggerRegistry debugLoggerRegistry,
			final ListeningExecutorService kbMatchExecutors, final IMatchApi api, final int kbMatchTimeout) {
		// The base class receives the logger registry and the fixed name kb-match-errors.
		super(debugLoggerRegistry, "kb-match-errors");
		this.kbMatchExecutors = kbMatchExecutors;
		this.api = api;
		this.kbMatchTimeout = kbMatchTimeout;
	}

	@Override
	public KbFuture<Map<String, MatchHolder>> getMatches(@NotNull final Version signatureVersion,
			@NotNull @NoNullElement final Collection<NodeSignature> nodeSignatures) {
		// Submission returns at once, and the IMatchApi lookup runs later on an executor thread.
		final ListenableFuture<Map<String, MatchHolder>> future = this.kbMatchExecutors.submit(new MatchCollectionCmd(
				this.api, signatureVersion, nodeSignatures));
		// The KbFuture carries the task's future, an immutable empty map and kbMatchTimeout, which
		// is passed through unchanged from the constructor.
		return new KbFuture<Map<String, MatchHolder>>(future, Collections.<String, MatchHolder> emptyMap(),
				this.kbMatchTimeout);
	}

}
