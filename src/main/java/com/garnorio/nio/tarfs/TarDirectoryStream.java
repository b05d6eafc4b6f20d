/*
 * Lists the direct children of a directory inside a tar archive by walking every entry name the
 * store holds, turning each entry into a path and keeping those under the directory that pass the
 * caller's filter. Entries exactly one level below the directory are returned as they are. Deeper
 * entries are cut to a directory path at that level ending in "/". A sorted set of names already
 * returned keeps such a directory from being listed twice. Names are fetched lazily on the first
 * computeNext call, and closing the stream ends iteration.
 */
package com.garnorio.nio.tarfs;

import com.garnorio.scan.core.nio.file.DirectoryStreams;
import com.garnorio.scan.core.nio.file.MorePaths;
import com.garnorio.scan.core.nio.file.spi.AbstractDirectoryStream;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.AbstractIterator;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;

public class TarDirectoryStream extends AbstractDirectoryStream {

	private static final class TarArchiveEntryIterator extends AbstractIterator<Path> implements Closeable {

		private final TarFileStore store;
		private final Function<TarArchiveEntry, Path> toPath;
		private final Predicate<Path> predicate;
		private final int depth;
		private final Set<Path> filter;
		private Iterator<String> entryNames;

		/**
		 * Lists direct children only: deeper entries are cut down to a synthetic directory at
		 * depth, and the set drops repeated directory names.
		 */
		private TarArchiveEntryIterator(TarPath directory, DirectoryStream.Filter<? super Path> filter) {
			this.store = directory.getFileStore();
			this.toPath = directory.toPath();
			// The depth is one more than the directory's name count; e.g. directory "/a" (one
			// name) lists paths with two names, such as "/a/b".
			this.depth = directory.getNameCount() + 1;
			// A path must both start with the directory and pass the caller's filter; a null
			// filter fails here at construction.
			this.predicate = Predicates.and(MorePaths.asPredicate(MorePaths.startsWith(directory)),
					DirectoryStreams.asPredicate(Preconditions.checkNotNull(filter)));
			// Ordered by Path comparison; it holds the file names of directory paths already
			// returned.
			this.filter = new TreeSet<>();
		}

		@Override
		protected Path computeNext() {
			try {
				if (entryNames == null) {
					// Fetching here rather than in the constructor keeps any IOException from
					// reading the archive inside the try below.
					entryNames = store.entryNames().iterator();
				}
				while (entryNames.hasNext()) {
					Path path = toPath.apply(store.entry(entryNames.next()));
					int nameCount = path.getNameCount();
					if (predicate.apply(path)) {
						// Regular files at the right depth are returned directly; directory
						// entries ending in "/" are deduplicated against synthetic ones.
						if (nameCount == depth && (!path.toString().endsWith("/") || filter.add(path.getFileName()))) {
							return path;
						} else if (nameCount > depth) {
							// E.g. listing "/a", a path "/a/b/c" keeps its first two names, gains
							// a trailing "/" and is made absolute as "/a/b/".
							path = new TarPath((TarFileSystem) path.getFileSystem(), path.subpath(0, depth) + "/")
									.toAbsolutePath();
							// Later entries under the same subdirectory map to the same name and
							// are skipped.
							if (filter.add(path.getFileName())) {
								return path;
							}
						}
					}
				}
				return endOfData();
			} catch (IOException e) {
				// computeNext cannot throw checked exceptions, so read failures reach the caller
				// wrapped as DirectoryIteratorException.
				throw new DirectoryIteratorException(e);
			}
		}

		@Override
		public void close() throws IOException {
			// Ends iteration after close and frees the seen-name set.
			entryNames = Collections.emptyIterator();
			filter.clear();
		}

	}

	TarDirectoryStream(TarPath directory, DirectoryStream.Filter<? super Path> filter) {
		super(new TarArchiveEntryIterator(directory, filter));
	}

}
