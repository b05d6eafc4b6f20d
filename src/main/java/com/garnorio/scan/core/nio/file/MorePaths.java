/*
 * Builds composable PathMatcher objects, converts between PathMatchers and Guava Predicates, and
 * supplies byte sources, a hashing funnel and URI lookup for paths. Public static factories return
 * small immutable matcher classes whose equals and hashCode compare their settings, so two
 * matchers built from equal arguments compare equal. The Or and And matchers check their children
 * in list order and stop early. The predicate and matcher adapters unwrap each other, so
 * asPredicate(asPathMatcher(p)) hands back p itself. newInputStreamSupplier chooses, from a system
 * property, between a source that opens a new stream per call and one that shares a single channel
 * across streams.
 */
package com.garnorio.scan.core.nio.file;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.hash.Funnel;
import com.google.common.hash.PrimitiveSink;
import com.google.common.io.ByteSource;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.spi.FileSystemProvider;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

/**
 * Helpful methods for dealing with {@link Path}s.
 */
public final class MorePaths {
	private MorePaths() {
		// Never called
	}

	/**
	 * Adapts a Guava Predicate to PathMatcher; equality and hashing come straight from the wrapped
	 * predicate.
	 */
	private static final class PredicatePathMatcher implements PathMatcher {
		private final Predicate<Path> predicate;

		private PredicatePathMatcher(Predicate<Path> predicate) {
			this.predicate = checkNotNull(predicate);
		}

		/**
		 * Returns the matcher already inside a PathMatcherPredicate instead of wrapping it again,
		 * so repeated conversions don't build up layers of adapters.
		 */
		private static PathMatcher create(Predicate<Path> predicate) {
			if (predicate instanceof PathMatcherPredicate) { // Unwrap
				return ((PathMatcherPredicate) predicate).matcher;
			} else {
				return new PredicatePathMatcher(predicate);
			}
		}

		@Override
		public boolean matches(Path path) {
			return predicate.apply(path);
		}

		@Override
		public int hashCode() {
			return predicate.hashCode();
		}

		@Override
		public boolean equals(Object object) {
			if (object instanceof PredicatePathMatcher) {
				return predicate.equals(((PredicatePathMatcher) object).predicate);
			} else {
				return false;
			}
		}

		@Override
		public String toString() {
			return predicate.toString();
		}
	}

	/**
	 * The reverse adapter, exposing a PathMatcher as a Guava Predicate with equality taken from
	 * the matcher.
	 */
	private static final class PathMatcherPredicate implements Predicate<Path> {
		private final PathMatcher matcher;

		private PathMatcherPredicate(PathMatcher matcher) {
			this.matcher = checkNotNull(matcher);
		}

		/**
		 * Mirrors PredicatePathMatcher.create: a predicate that came from asPathMatcher is
		 * returned as is.
		 */
		private static Predicate<Path> create(PathMatcher matcher) {
			if (matcher instanceof PredicatePathMatcher) { // Unwrap
				return ((PredicatePathMatcher) matcher).predicate;
			} else {
				return new PathMatcherPredicate(matcher);
			}
		}

		@Override
		public boolean apply(@Nullable Path input) {
			return matcher.matches(input);
		}

		@Override
		public int hashCode() {
			return matcher.hashCode();
		}

		@Override
		public boolean equals(Object object) {
			if (object instanceof PathMatcherPredicate) {
				return matcher.equals(((PathMatcherPredicate) object).matcher);
			} else {
				return false;
			}
		}

		@Override
		public String toString() {
			return matcher.toString();
		}
	}

	/**
	 * Matches only paths equal to one of a fixed set; the set is copied into an ImmutableSet, so
	 * later changes to the caller's set have no effect.
	 */
	private static final class ExactPathMatcher implements PathMatcher {
		private final Set<Path> paths;

		private ExactPathMatcher(Set<Path> paths) {
			this.paths = ImmutableSet.copyOf(paths);
		}

		private static PathMatcher create(Set<Path> paths) {
			return new ExactPathMatcher(paths);
		}

		@Override
		public boolean matches(Path path) {
			return paths.contains(path);
		}

		@Override
		public int hashCode() {
			// Adding the class hash keeps matcher kinds with the same contents from colliding, for
			// example a set and an extension that happen to share a hash.
			return paths.hashCode() + ExactPathMatcher.class.hashCode();
		}

		@Override
		public boolean equals(Object object) {
			if (object instanceof ExactPathMatcher) {
				return paths.equals(((ExactPathMatcher) object).paths);
			} else {
				return false;
			}
		}

		@Override
		public String toString() {
			return "In(" + Joiner.on(',').join(paths) + ")";
		}
	}

	private static final class ExtensionPathMatcher implements PathMatcher {
		private final String extension;

		private ExtensionPathMatcher(String extension) {
			// Adds a leading dot when it is missing, so "txt" and ".txt" build equal matchers that
			// both test for ".txt".
			this.extension = extension.startsWith(".") ? extension : "." + extension;
		}

		private static PathMatcher create(String extension) {
			return new ExtensionPathMatcher(extension);
		}

		@Override
		public boolean matches(Path path) {
			// Tests the whole path string, not only the file name: ".txt" matches "/docs/a.txt"
			// but not "/docs/atxt".
			return path.toString().endsWith(extension);
		}

		@Override
		public int hashCode() {
			return extension.hashCode() + ExtensionPathMatcher.class.hashCode();
		}

		@Override
		public boolean equals(Object object) {
			if (object instanceof ExtensionPathMatcher) {
				return extension.equals(((ExtensionPathMatcher) object).extension);
			} else {
				return false;
			}
		}

		@Override
		public String toString() {
			return "Extension(" + extension + ")";
		}
	}

	private static final class StartsWithPathMatcher implements PathMatcher {
		private final Path root;

		private StartsWithPathMatcher(Path root) {
			this.root = checkNotNull(root);
		}

		private static PathMatcher create(Path root) {
			return new StartsWithPathMatcher(root);
		}

		@Override
		public boolean matches(Path path) {
			// Path.startsWith compares whole name elements, so root "/a/b" matches "/a/b/c" but
			// not "/a/bc".
			return path.startsWith(root);
		}

		@Override
		public int hashCode() {
			return root.hashCode() + StartsWithPathMatcher.class.hashCode();
		}

		@Override
		public boolean equals(Object object) {
			if (object instanceof StartsWithPathMatcher) {
				return root.equals(((StartsWithPathMatcher) object).root);
			} else {
				return false;
			}
		}

		@Override
		public String toString() {
			return "StartsWith(" + root + ")";
		}
	}

	private static final class NameCountPathMatcher implements PathMatcher {
		private final int nameCount;

		private NameCountPathMatcher(int nameCount) {
			// Zero is accepted; only negative counts are rejected.
			checkArgument(nameCount >= 0, "nameCount must be positive");
			this.nameCount = nameCount;
		}

		private static PathMatcher create(int nameCount) {
			return new NameCountPathMatcher(nameCount);
		}

		@Override
		public boolean matches(Path path) {
			// Counts name elements without the root, so "/a/b" and "a/b" both have two.
			return path.getNameCount() == nameCount;
		}

		@Override
		public int hashCode() {
			return nameCount + NameCountPathMatcher.class.hashCode();
		}

		@Override
		public boolean equals(Object object) {
			if (object instanceof NameCountPathMatcher) {
				return nameCount == ((NameCountPathMatcher) object).nameCount;
			} else {
				return false;
			}
		}

		@Override
		public String toString() {
			return "NameCount(" + nameCount + ")";
		}
	}

	private static final class FileSystemSchemePathMatcher implements PathMatcher {
		private final String scheme;

		private FileSystemSchemePathMatcher(String scheme) {
			this.scheme = checkNotNull(scheme);
		}

		private static PathMatcher create(String scheme) {
			return new FileSystemSchemePathMatcher(scheme);
		}

		@Override
		public boolean matches(Path path) {
			// The scheme comes from the path's filesystem provider and is compared ignoring case,
			// so "ZIP" matches a provider reporting "zip".
			return path.getFileSystem().provider().getScheme().equalsIgnoreCase(scheme);
		}

		@Override
		public int hashCode() {
			return scheme.hashCode() + FileSystemSchemePathMatcher.class.hashCode();
		}

		@Override
		public boolean equals(Object object) {
			if (object instanceof FileSystemSchemePathMatcher) {
				return scheme.equals(((FileSystemSchemePathMatcher) object).scheme);
			} else {
				return false;
			}
		}

		@Override
		public String toString() {
			return "FileSystemScheme(" + scheme + ")";
		}
	}

	private static final class OrPathMatcher implements PathMatcher {
		/**
		 * Held as an immutable copy in the caller's order, which is also the order in which
		 * children are tried.
		 */
		private final List<? extends PathMatcher> matchers;

		private OrPathMatcher(Iterable<? extends PathMatcher> matchers) {
			this.matchers = ImmutableList.copyOf(matchers);
		}

		private static PathMatcher create(Iterable<? extends PathMatcher> matchers) {
			return new OrPathMatcher(matchers);
		}

		@Override
		public boolean matches(Path path) {
			// Returns true at the first matching child; an empty list matches nothing.
			for (int i = 0; i < matchers.size(); i++) {
				if (matchers.get(i).matches(path)) {
					return true;
				}
			}
			return false;
		}

		@Override
		public int hashCode() {
			return matchers.hashCode() + OrPathMatcher.class.hashCode();
		}

		@Override
		public boolean equals(Object object) {
			if (object instanceof OrPathMatcher) {
				return matchers.equals(((OrPathMatcher) object).matchers);
			} else {
				return false;
			}
		}

		@Override
		public String toString() {
			return "Or(" + Joiner.on(',').join(matchers) + ")";
		}
	}

	private static final class AndPathMatcher implements PathMatcher {
		private final List<? extends PathMatcher> matchers;

		private AndPathMatcher(Iterable<? extends PathMatcher> matchers) {
			this.matchers = ImmutableList.copyOf(matchers);
		}

		private static PathMatcher create(Iterable<? extends PathMatcher> matchers) {
			return new AndPathMatcher(matchers);
		}

		@Override
		public boolean matches(Path path) {
			// Returns false at the first failing child; an empty list matches every path.
			for (int i = 0; i < matchers.size(); i++) {
				if (!matchers.get(i).matches(path)) {
					return false;
				}
			}
			return true;
		}

		@Override
		public int hashCode() {
			return matchers.hashCode() + AndPathMatcher.class.hashCode();
		}

		@Override
		public boolean equals(Object object) {
			if (object instanceof AndPathMatcher) {
				return matchers.equals(((AndPathMatcher) object).matchers);
			} else {
				return false;
			}
		}

		@Override
		public String toString() {
			return "And(" + Joiner.on(',').join(matchers) + ")";
		}
	}

	/**
	 * Fixed matchers with no settings; as enum constants, each one equals only itself.
	 */
	private static enum FilesPathMatcher implements PathMatcher {
		ALL {
			@Override
			public boolean matches(Path path) {
				return true;
			}
		},
		NONE {
			@Override
			public boolean matches(Path path) {
				return false;
			}
		},
		ABSOLUTE {
			@Override
			public boolean matches(Path path) {
				return path.isAbsolute();
			}
		},
		DIRECTORIES {
			@Override
			public boolean matches(Path path) {
				// Files.isDirectory follows symbolic links and reports false for a path that does
				// not exist or cannot be read.
				return Files.isDirectory(path);
			}
		},
		DEFAULT_FILE_SYSTEM {
			@Override
			public boolean matches(Path path) {
				// Compares by identity against the default filesystem instance, so a path from any
				// other filesystem, including a zip filesystem, fails.
				return path.getFileSystem() == FileSystems.getDefault();
			}
		};
	}

	/**
	 * Wraps a matcher in a separate type that forwards matching, hashing and text to the delegate.
	 */
	private static final class UnconfigurablePathMatcher implements PathMatcher {
		private final PathMatcher delegate;

		private UnconfigurablePathMatcher(PathMatcher delegate) {
			this.delegate = delegate;
		}

		private static PathMatcher create(PathMatcher delegate) {
			return new UnconfigurablePathMatcher(delegate);
		}

		@Override
		public boolean matches(Path path) {
			return delegate.matches(path);
		}

		@Override
		public int hashCode() {
			return delegate.hashCode();
		}

		@Override
		public boolean equals(Object object) {
			// Counts as equal to itself, to anything the delegate considers equal, or to another
			// wrapper whose delegate is equal.
			return object == this || delegate.equals(object) || object instanceof UnconfigurablePathMatcher && delegate.equals(((UnconfigurablePathMatcher) object).delegate);
		}

		@Override
		public String toString() {
			return delegate.toString();
		}
	}

	private static final class PathInputSupplier extends ByteSource {
		private final Path path;

		private PathInputSupplier(Path path) {
			this.path = path;
		}

		@Override
		public InputStream openStream() throws IOException {
			// Opens a fresh stream through the path's own provider on each call, so every caller
			// gets an independent stream to close.
			return path.getFileSystem().provider().newInputStream(path, StandardOpenOption.READ);
		}
	}

	/**
	 * Every stream returned shares one byte channel; the channel opens on the first openStream call
	 * and closes only when the last open stream is closed.
	 */
	private static final class PathInputSupplier2 extends ByteSource {
		private final class SharedChannelInputStream extends FilterInputStream {
			/**
			 * Makes close idempotent per stream, so closing one stream twice cannot decrement the
			 * shared count twice and shut the channel under other readers.
			 */
			private boolean closed;

			private SharedChannelInputStream() {
				// Reads the channel current at construction, so openStream must assign the channel
				// before this runs.
				super(Channels.newInputStream(channel));
			}

			@Override
			public void close() throws IOException {
				// Only the close that brings the count to zero closes the shared channel; a later
				// openStream after that point opens a new one.
				if (closed) {
					return;
				}
				closed = true;
				if (referenceCount.decrementAndGet() == 0) {
					super.close();
				}
			}
		}

		/**
		 * Number of streams handed out and not yet closed; zero means no channel is open.
		 */
		private final AtomicInteger referenceCount = new AtomicInteger();
		private final Path path;
		/**
		 * Volatile so the channel set in openStream is seen by a stream constructor running after
		 * it.
		 */
		private volatile ReadableByteChannel channel;

		private PathInputSupplier2(Path path) {
			this.path = path;
		}

		@Override
		public synchronized InputStream openStream() throws IOException {
			// getAndIncrement returns the earlier count, so only the call that raises it from 0 to
			// 1 opens the channel; synchronized keeps two first callers from both opening one.
			if (referenceCount.getAndIncrement() == 0) {
				try {
					channel = path.getFileSystem().provider().newByteChannel(path, EnumSet.of(StandardOpenOption.READ));
				} catch (IOException | RuntimeException e) {
					// Undoes the increment when opening fails, so the count stays at zero and the
					// next call tries to open again.
					referenceCount.decrementAndGet();
					throw e;
				}
			}
			return new SharedChannelInputStream();
		}
	}

	/**
	 * Feeds a path into a hasher as the characters of its string form.
	 */
	private static enum PathFunnel implements Funnel<Path> {
		INSTANCE;

		@Override
		public void funnel(Path from, PrimitiveSink into) {
			// Two paths with the same string form produce the same hash input, even on different
			// filesystems.
			into.putUnencodedChars(from.toString());
		}
	}

	public static PathMatcher asPathMatcher(Predicate<Path> predicate) {
		return PredicatePathMatcher.create(checkNotNull(predicate));
	}

	public static Predicate<Path> asPredicate(PathMatcher matcher) {
		return PathMatcherPredicate.create(checkNotNull(matcher));
	}

	public static PathMatcher is(Path path) {
		return ExactPathMatcher.create(ImmutableSet.of(path));
	}

	public static PathMatcher withExtension(String extension) {
		return ExtensionPathMatcher.create(extension);
	}

	public static PathMatcher startsWith(Path root) {
		return StartsWithPathMatcher.create(root);
	}

	/**
	 * Requires an absolute path with exactly depth names: hasDepth(2) matches "/a/b" but not "a/b"
	 * or "/a/b/c".
	 */
	public static PathMatcher hasDepth(int depth) {
		return and(FilesPathMatcher.ABSOLUTE, NameCountPathMatcher.create(depth));
	}

	public static PathMatcher or(PathMatcher first, PathMatcher second) {
		return OrPathMatcher.create(ImmutableList.of(checkNotNull(first), checkNotNull(second)));
	}

	/**
	 * Checks every element for null before copying; an empty array gives a matcher that matches
	 * nothing.
	 */
	public static PathMatcher or(PathMatcher[] matchers) {
		for (PathMatcher matcher : matchers) {
			checkNotNull(matcher);
		}
		return OrPathMatcher.create(ImmutableList.copyOf(matchers));
	}

	/**
	 * Matchers are tried as first, second, then rest in order.
	 */
	public static PathMatcher or(PathMatcher first, PathMatcher second, PathMatcher... rest) {
		ImmutableList.Builder<PathMatcher> builder = ImmutableList.builder();
		builder.add(checkNotNull(first)).add(checkNotNull(second));
		for (PathMatcher matcher : rest) {
			builder.add(checkNotNull(matcher));
		}
		return OrPathMatcher.create(builder.build());
	}

	public static PathMatcher and(PathMatcher first, PathMatcher second) {
		return AndPathMatcher.create(ImmutableList.of(checkNotNull(first), checkNotNull(second)));
	}

	/**
	 * Checks every element for null; an empty array gives a matcher that matches every path.
	 */
	public static PathMatcher and(PathMatcher[] matchers) {
		for (PathMatcher matcher : matchers) {
			checkNotNull(matcher);
		}
		return AndPathMatcher.create(ImmutableList.copyOf(matchers));
	}

	public static PathMatcher and(PathMatcher first, PathMatcher second, PathMatcher... rest) {
		ImmutableList.Builder<PathMatcher> builder = ImmutableList.builder();
		builder.add(checkNotNull(first)).add(checkNotNull(second));
		for (PathMatcher matcher : rest) {
			builder.add(checkNotNull(matcher));
		}
		return AndPathMatcher.create(builder.build());
	}

	public static PathMatcher directories() {
		return FilesPathMatcher.DIRECTORIES;
	}

	public static PathMatcher withFileSystemScheme(String scheme) {
		return FileSystemSchemePathMatcher.create(scheme);
	}

	public static PathMatcher all() {
		return FilesPathMatcher.ALL;
	}

	public static PathMatcher none() {
		return FilesPathMatcher.NONE;
	}

	public static PathMatcher defaultFileSystem() {
		return FilesPathMatcher.DEFAULT_FILE_SYSTEM;
	}

	public static PathMatcher unconfigurablePathMatcher(PathMatcher matcher) {
		return UnconfigurablePathMatcher.create(matcher);
	}

	public static ByteSource newInputStreamSupplier(Path path) {
		// Boolean.getBoolean reads a system property and is true only when it is set to "true",
		// ignoring case; otherwise the per-call source is used.
		if (Boolean.getBoolean("blackduck.morePaths.experimentalPathInputSupplier")) {
			return new PathInputSupplier2(path);
		} else {
			return new PathInputSupplier(path);
		}
	}

	public static Funnel<Path> pathFunnel() {
		return PathFunnel.INSTANCE;
	}

	public static Path get(URI uri) {
		try {
			// Paths.get finds only filesystems that already exist for installed providers; lookup
			// failure falls through to the context providers.
			return Paths.get(uri);
		} catch (FileSystemNotFoundException e) {
			String scheme = uri.getScheme();
			// Takes the first context provider whose scheme matches the URI's, ignoring case, and
			// lets it build the path.
			for (FileSystemProvider provider : MoreFileSystems.installedContextProviders()) {
				if (provider.getScheme().equalsIgnoreCase(scheme)) {
					return provider.getPath(uri);
				}
			}
			// Rethrows the original exception when no context provider claims the scheme.
			throw e;
		}
	}
}
