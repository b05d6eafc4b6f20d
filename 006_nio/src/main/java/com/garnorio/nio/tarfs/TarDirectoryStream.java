/*
 * Lists the immediate children of a directory inside a tar archive by scanning every entry name
 * the file store holds. A lazy iterator keeps only entries under the directory that pass the
 * caller's filter. Entries one level down are returned as they are, and deeper entries are
 * collapsed into their child directory. Repeated paths are dropped.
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
import com.google.common.collect.Iterators;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;

public class TarDirectoryStream extends AbstractDirectoryStream {

	private static final class TarArchiveEntryIterator extends AbstractIterator<Path> implements Closeable {

		private final TarFileStore store;

		private final Function<TarArchiveEntry, Path> toPath;

		private final Predicate<Path> predicate;

		private final int depth;

		// add returns false only when the path is already present, so a child directory reached
		// through many deeper entries is returned once.
		private final Set<Path> seen = new HashSet<Path>();

		private Iterator<String> entryNames;

		private TarArchiveEntryIterator(TarPath directory, Filter<? super Path> filter) {
			store = directory.getFileStore();
			toPath = directory.toPath();
			// A child has exactly one more name than the directory. For "/a" (one name) depth is
			// 2, so "/a/b" is returned as is and "/a/b/c.txt" (three names) becomes "/a/b/".
			depth = directory.getNameCount() + 1;
			predicate = Predicates.and(MorePaths.asPredicate(MorePaths.startsWith(directory)),
					DirectoryStreams.asPredicate(Preconditions.checkNotNull(filter)));
		}

		@Override
		protected Path computeNext() {
			try {
				// Entry names are fetched on the first call, not in the constructor, so a read
				// failure surfaces during iteration.
				if (entryNames == null) {
					entryNames = store.entryNames().iterator();
				}

				while (entryNames.hasNext()) {
					Path path = toPath.apply(store.entry(entryNames.next()));
					int nameCount = path.getNameCount();
					// The caller's filter sees the full entry path, not the collapsed directory
					// path built below.
					if (predicate.apply(path)) {
						if (nameCount == depth) {
							if (seen.add(path)) {
								return path;
							}
						} else if (nameCount > depth) {
							// Deeper entries are reported as their immediate child directory
							path = new TarPath((TarFileSystem) path.getFileSystem(), path.subpath(0, depth) + "/").toAbsolutePath();
							if (seen.add(path)) {
								return path;
							}
						}
					}
				}

				return endOfData();
			} catch (IOException e) {
				// Iterator methods cannot throw checked exceptions, so the failure is wrapped in
				// the unchecked type used for directory iteration.
				throw new DirectoryIteratorException(e);
			}
		}

		@Override
		public void close() throws IOException {
			// Because entryNames is no longer null, the next computeNext finds nothing left and
			// ends the data, even if closed before the first call.
			entryNames = Iterators.emptyIterator();
		}

	}

	TarDirectoryStream(TarPath directory, Filter<? super Path> filter) {
		super(new TarArchiveEntryIterator(directory, filter));
	}

}
