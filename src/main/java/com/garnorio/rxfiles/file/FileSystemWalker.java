/*
 * Emits a depth-first walk of one root as a backpressured stream, one path per request. Each
 * subscription gets its own TraversalState from generateState. The first next call starts that
 * state at the root, later calls advance it, and a null result completes the stream.
 */
package com.garnorio.rxfiles.file;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.PathMatcher;

import rx.Observer;
import rx.observables.SyncOnSubscribe;

class FileSystemWalker extends SyncOnSubscribe<TraversalState, Path> {
	private final Path root;
	private final boolean followLinks;
	private final int maxDepth;
	private final PathMatcher filter;

	/**
	 * Creates a new instance of FileSystemWalker.
	 */
	FileSystemWalker(final Path root, final boolean followLinks, final int maxDepth, final PathMatcher filter) {
		this.root = Preconditions.checkNotNull(root);
		this.followLinks = followLinks;
		this.maxDepth = maxDepth;
		this.filter = Preconditions.checkNotNull(filter);
	}

	@Override
	protected TraversalState generateState() {
		return new TraversalState(followLinks, maxDepth, filter);
	}

	@Override
	protected TraversalState next(final TraversalState state, final Observer<? super Path> observer) {
		TraversalState.PathResult next = state.isStarted() ? state.next() : state.start(root);
		if (next != null) {
			try {
				observer.onNext(next.get());
			} catch (final IOException e) {
				// An unreadable entry ends the stream with its IOException rather than being
				// skipped.
				observer.onError(e);
			}
		} else {
			observer.onCompleted();
		}
		return state;
	}

	@Override
	protected void onUnsubscribe(final TraversalState state) {
		// Releases any directory streams still open when the subscriber stops early.
		state.close();
	}
}
