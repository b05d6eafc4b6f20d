/*
 * Lists the immediate children of a directory inside a zip archive. The constructor builds a lazy
 * pipeline over the zip file's entries that maps each to a path and keeps those under the
 * directory that pass the caller's filter. computeNext returns paths one level down directly and
 * collapses deeper ones into their child directory. It uses a Bloom filter to skip paths already
 * returned.
 */
package com.garnorio.nio.zipfs;

import com.garnorio.scan.core.nio.file.DirectoryStreams;
import com.garnorio.scan.core.nio.file.MorePaths;
import com.garnorio.scan.core.nio.file.spi.AbstractDirectoryStream;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.Iterators;
import com.google.common.hash.BloomFilter;

import java.io.Closeable;
import java.nio.file.DirectoryStream;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile2;

public class ZipDirectoryStream extends AbstractDirectoryStream {

	private static final class ZipDirectoryIterator extends AbstractIterator<Path> implements Closeable {

		private final ZipPath directory;

		private final AtomicReference<? extends Iterator<Path>> paths;

		private final BloomFilter<Path> filter;

		private ZipDirectoryIterator(ZipPath directory, Filter<? super Path> filter) {
			this.directory = Preconditions.checkNotNull(directory);
			ZipFile2 zipFile = directory.getFileStore().zipFile();
			Iterator<ZipArchiveEntry> entries = Iterators.forEnumeration(zipFile.getEntries());
			Function<ZipArchiveEntry, Path> toPath = directory.toPath();
			Predicate<Path> predicate = Predicates.and(MorePaths.asPredicate(MorePaths.startsWith(directory)),
					DirectoryStreams.asPredicate(Preconditions.checkNotNull(filter)));
			paths = new AtomicReference<>(Iterators.filter(Iterators.transform(entries, toPath), predicate));
			// The Bloom filter is sized to the archive's entry count, which bounds how many
			// distinct paths can be returned. A path is returned only when put reports it as newly
			// recorded.
			this.filter = BloomFilter.create(MorePaths.pathFunnel(), zipFile.getEntryCount());
		}

		@Override
		protected Path computeNext() {
			// For "/a" depth is 2, so "/a/b/c" (three names) collapses to "/a/b/".
			int depth = directory.getNameCount() + 1;
			Iterator<Path> i = paths.get();
			while (i != null && i.hasNext()) {
				Path entryPath = i.next();
				// The caller's filter has already run on the full entry path, before any collapse
				// into a child directory.
				if (entryPath.getNameCount() == depth) {
					if (filter.put(entryPath)) {
						return entryPath;
					}
				} else if (entryPath.getNameCount() > depth) {
					// Deeper entries are reported as their immediate child directory
					entryPath = new ZipPath(directory.getFileSystem(), entryPath.subpath(0, depth) + "/").toAbsolutePath();
					if (filter.put(entryPath)) {
						return entryPath;
					}
				}
			}
			return endOfData();
		}

		@Override
		public void close() {
			// Clearing the reference makes the null check in computeNext end the iteration on its
			// next call.
			paths.set(null);
		}

	}

	ZipDirectoryStream(ZipPath directory, Filter<? super Path> filter) {
		super(new ZipDirectoryIterator(directory, filter));
	}

}
