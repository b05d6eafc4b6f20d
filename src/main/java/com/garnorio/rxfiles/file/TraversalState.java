package com.garnorio.rxfiles.file;

import com.garnorio.rxfiles.io.CloseableIterator;
import com.garnorio.rxfiles.io.FastPath;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterators;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

/**
 * Depth-first, pre-order walk. It keeps a stack of directories whose listings are open and lists
 * each directory lazily.
 */
class TraversalState implements Closeable {
	static class PathResult {
		private final @Nullable FastPath result;
		private final @Nullable IOException failure;

		private PathResult(final FastPath result) {
			// Exactly one of result and failure is set.
			this.result = Preconditions.checkNotNull(result);
			this.failure = null;
		}

		private PathResult(final IOException failure) {
			this.failure = Preconditions.checkNotNull(failure);
			this.result = null;
		}

		public Path get() throws IOException {
			// rethrow failure if present, otherwise return result
			Throwables.propagateIfPossible(failure, IOException.class);
			return result;
		}
	}

	private static class Directory implements Closeable {
		private final FastPath path;
		private @Nullable CloseableIterator<FastPath> children;

		private Directory(final FastPath path) {
			this.path = Preconditions.checkNotNull(path);
		}

		/**
		 * Returns the next child in this directory or null if there are no more children.
		 */
		public @Nullable FastPath nextChild() throws IOException {
			// open to the directory, if needed
			if (children == null) {
				// Opened on first use, so at most one stream is open per stack level.
				DirectoryStream<Path> stream = Files.newDirectoryStream(path.getRealPath());
				children = CloseableIterator.from(stream).map(FastPath.toFastPath());
			}

			// return the next child
			return Iterators.getNext(children, null);
		}

		@Override
		public void close() throws IOException {
			if (children != null) {
				children.close();
			}
		}

		@Override
		public String toString() {
			return "Directory{" + path + "}";
		}
	}

	private static enum State {
		CREATED, STARTED, CLOSED
	}

	/**
	 * Moves CREATED to STARTED once, then to CLOSED; start may not be called twice.
	 */
	private final AtomicReference<State> state = new AtomicReference<>(State.CREATED);
	private final Deque<Directory> directories;
	private final LinkOption[] linkOptions;
	private final int maxDepth;
	private final PathMatcher filter;

	TraversalState(final boolean followLinks, final int maxDepth, final PathMatcher filter) {
		Preconditions.checkArgument(maxDepth >= 0, "max depth must not be negative: %s", maxDepth);
		// The capacity is capped at 16, so a large maxDepth does not preallocate; 0 is allowed.
		directories = new ArrayDeque<>(Math.min(maxDepth, 16));
		// An empty array follows links.
		linkOptions = followLinks ? new LinkOption[0] : new LinkOption[] { LinkOption.NOFOLLOW_LINKS };
		this.maxDepth = maxDepth;
		this.filter = Preconditions.checkNotNull(filter);
	}

	boolean isStarted() {
		return state.get() == State.STARTED;
	}

	/**
	 * Start walking from the given root.
	 *
	 * @param root
	 *            not null
	 */
	@Nullable PathResult start(final Path root) {
		Preconditions.checkNotNull(root);
		Preconditions.checkState(state.compareAndSet(State.CREATED, State.STARTED));
		return walk(FastPath.asFastPath(root));
	}

	/**
	 * Returns the next Path or null if there are no more files or directories.
	 */
	@Nullable PathResult next() {
		Preconditions.checkState(state.get() == State.STARTED);

		// continue iterating over the directory on the top of the stack
		Directory dir = directories.peek();
		while (dir != null) {
			try {
				FastPath child = dir.nextChild();

				// the directory is finished - close and move on to its parent, if any
				if (child == null) {
					// Popped before closing, so a failing close is reported once and the next call
					// resumes in the parent.
					directories.pop();
					dir.close();
					dir = directories.peek();
					continue;
				}

				// walk the child: add to directory stack if recursing into it
				PathResult result = walk(child);
				if (result != null) {
					return result;
				}
			} catch (final IOException e) {
				return new PathResult(e);
			} catch (final DirectoryIteratorException e) {
				// Wraps an IOException raised while iterating the listing.
				return new PathResult(e.getCause());
			}
		}
		return null;
	}

	/**
	 * Walks into a child.
	 *
	 * @return a path result, or null if the path does not match the filter
	 */
	@Nullable
	private PathResult walk(final FastPath path) {
		try {
			// if the child does not match the filter, continue
			if (!filter.matches(path.getRealPath())) {
				return null;
			}

			// recurse into directories as long as they are new directories and the max depth has not been reached
			BasicFileAttributes attrs = path.readAttributes(BasicFileAttributes.class, linkOptions);
			// The root is at depth 0. With maxDepth 1 the root is entered but its child
			// directories are not, giving the root plus its direct entries.
			if (attrs.isDirectory() && directories.size() < maxDepth && isNewDirectory(path)) {
				// Pushed before returning, so the next call lists this directory's contents.
				directories.push(new Directory(path));
			}

			// return the child
			return new PathResult(path);
		} catch (final IOException e) {
			return new PathResult(e);
		}
	}

	/**
	 * Returns true if the given FastPath is not an ancestor of the current directory.
	 *
	 * @return true if new directory, false if loop
	 */
	private boolean isNewDirectory(final FastPath path) {
		// if we're not following links, then we do not need to check if this is already an ancestor
		for (LinkOption linkOption : linkOptions) {
			// Without following links no cycle can form, so the ancestor scan is skipped.
			if (linkOption == LinkOption.NOFOLLOW_LINKS) {
				return true;
			}
		}

		// check each of the directories on the stack to see if the given path is an ancestor
		for (Directory dir : directories) {
			// A directory reached again through a link is still emitted but not entered.
			if (dir.path.isSame(path)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void close() {
		// Repeated calls do nothing. Close errors are ignored so every stream gets a close
		// attempt.
		if (state.get() != State.CLOSED) {
			while (!directories.isEmpty()) {
				try {
					directories.pop().close();
				} catch (final IOException ignore) {
					// ignore
				}
			}
			state.set(State.CLOSED);
		}
	}
}
