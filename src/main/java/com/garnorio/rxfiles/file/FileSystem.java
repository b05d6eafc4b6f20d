package com.garnorio.rxfiles.file;

import com.google.common.base.Preconditions;

import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;

import rx.Observable;
import rx.exceptions.Exceptions;
import rx.functions.Func1;

/**
 * Exposes a set of root paths as an observable, each made absolute and normalized before it is
 * emitted, and builds traversals over them.
 */
public class FileSystem {
	public static final class Traversal {
		private final Observable<Path> roots;
		private boolean followLinks;
		/**
		 * Negative values are rejected only when getPaths is subscribed, not here.
		 */
		private int maxDepth = Integer.MAX_VALUE;
		/**
		 * The filter also decides descent: a directory that does not match is neither emitted nor
		 * entered.
		 */
		private PathMatcher filter = new PathMatcher() {
			@Override
			public boolean matches(final Path path) {
				return true;
			}
		};

		Traversal(final Observable<Path> roots) {
			this.roots = Preconditions.checkNotNull(roots);
		}

		/**
		 * walk symbolic links - default is not to follow them
		 */
		public Traversal followingLinks() {
			followLinks = true;
			return this;
		}

		/**
		 * do not walk symbolic links - default
		 */
		public Traversal notFollowingLinks() {
			followLinks = false;
			return this;
		}

		/**
		 * walking maximum depth - default is unlimited
		 */
		public Traversal maxDepth(final int maxDepth) {
			this.maxDepth = maxDepth;
			return this;
		}

		/**
		 * only include matched items
		 */
		public Traversal including(final PathMatcher filter) {
			this.filter = Preconditions.checkNotNull(filter);
			return this;
		}

		public Observable<Path> getPaths() {
			return roots.flatMap(new Func1<Path, Observable<Path>>() {
				@Override
				public Observable<Path> call(final Path root) {
					// Settings are read per root at subscription time, so later changes to this
					// Traversal affect later subscriptions.
					return Observable.create(new FileSystemWalker(root, followLinks, maxDepth, filter))
							// rethrow fatal errors, pass on the rest
							.onErrorResumeNext(new Func1<Throwable, Observable<Path>>() {
								@Override
								public Observable<Path> call(final Throwable t) {
									// Fatal errors such as VirtualMachineError are thrown, not
									// delivered through onError.
									Exceptions.throwIfFatal(t);
									return Observable.error(t);
								}
							});
				}
			});
		}
	}

	private static final Func1<Path, Path> PATH_NORMALIZER = new Func1<Path, Path>() {
		@Override
		public Path call(final Path path) {
			return path != null ? path.toAbsolutePath().normalize() : null;
		}
	};

	private final Observable<Path> roots;

	private FileSystem(final Observable<Path> roots) {
		this.roots = roots.map(PATH_NORMALIZER);
	}

	public static FileSystem from(final String first, final String... more) {
		return from(Paths.get(first, more));
	}

	/**
	 * Creates a FileSystem from a java.nio.file.Path. If it does not exist, the returned observable will be in an
	 * error state: java.nio.file.NoSuchFileException.
	 */
	public static FileSystem from(final Path root) {
		// Existence is checked once, here, not on each subscription.
		if (Files.exists(Preconditions.checkNotNull(root))) {
			return new FileSystem(Observable.just(root));
		}
		// The message carries the absolute, normalized path.
		return new FileSystem(
				Observable.<Path> error(new NoSuchFileException(PATH_NORMALIZER.call(root).toString())));
	}

	/**
	 * Create a FileSystem from a java.nio.file.FileSystem.
	 */
	public static FileSystem from(final java.nio.file.FileSystem fileSystem) {
		return new FileSystem(Observable.from(fileSystem.getRootDirectories()));
	}

	public Observable<Path> roots() {
		return roots;
	}

	public Traversal walk() {
		return new Traversal(roots());
	}
}
