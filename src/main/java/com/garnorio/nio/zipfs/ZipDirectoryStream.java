/*
 * Lists the immediate children of a directory in a ZIP file system by scanning every entry of the
 * archive. Entries become paths and are kept if they lie under the directory and the caller's
 * filter accepts them. They are then reduced to one level: direct children pass through, and
 * deeper entries yield their first-level directory with a trailing slash. A set of returned
 * directory names stops any directory from appearing twice, whether it comes from its own entry or
 * from entries beneath it.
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

import java.io.Closeable;
import java.nio.file.DirectoryStream;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile2;

public class ZipDirectoryStream extends AbstractDirectoryStream {
    
    
    private static final class ZipDirectoryIterator extends AbstractIterator<Path> implements Closeable {
	
	// Nullable for lock-free accesses from within computeNext().
	private final AtomicReference<? extends Iterator<Path>> paths;
	private final Set<String> pathsAlreadyReturnedByDirIter;
	private final ZipPath directory;
	
	private ZipDirectoryIterator(final ZipPath directory, final DirectoryStream.Filter<? super Path> pathNioFilter) {
	    this.directory = Preconditions.checkNotNull(directory);
	    ZipFile2 zipFile = directory.getFileStore().zipFile();
	    Iterator<ZipArchiveEntry> entryIter = Iterators.forEnumeration(zipFile.getEntries());
	    Function<ZipArchiveEntry, Path> pathTransformFunction = directory.toPath();
	    // The caller's filter sees each full entry path before computeNext reduces it, so it
	    // judges "/a/b/c.txt" rather than the "/a/b/" that may be returned for it.
	    Predicate<Path> predicateFromNioFilter = Predicates.and(MorePaths.asPredicate(MorePaths.startsWith(directory)), DirectoryStreams.asPredicate(Preconditions.checkNotNull(pathNioFilter)));
	    this.paths = new AtomicReference<>(Iterators.filter(Iterators.transform(entryIter, pathTransformFunction), predicateFromNioFilter));
	    pathsAlreadyReturnedByDirIter = new TreeSet<>();
	}
	
	@Override
	protected Path computeNext() {
	    // With a one-name directory such as "/a", the depth is 2. "/a/x.txt" is returned as is,
	    // and "/a/b/c.txt" is cut to "/a/b/".
	    final int depth = directory.getNameCount() + 1;
	    Iterator<Path> iterator = paths.get();
	    Path entryPath;
	    while (iterator != null && iterator.hasNext()) {
		entryPath = iterator.next();
		if (entryPath.getNameCount() == depth) {
		    if (entryPath.toString().endsWith("/")) {
			
			if (!pathsAlreadyReturnedByDirIter.add(entryPath.getFileName().toString())) {
			    // skip this path because it was already returned by the subpath case
			    continue;
			}
			
		    }
		    return entryPath;
		}
		if (entryPath.getNameCount() > depth) {
		    entryPath = new ZipPath(directory.getFileSystem(), entryPath.subpath(0, depth) + "/").toAbsolutePath();
		    if (pathsAlreadyReturnedByDirIter.add(entryPath.getFileName().toString())) {
			return entryPath;
		    }
		}
	    }
	    return endOfData();
	}
	
	@Override
	public void close() {
	    // A null iterator makes any later computeNext end the iteration at once.
	    paths.set(null);
	    pathsAlreadyReturnedByDirIter.clear();
	}
    }
    
    ZipDirectoryStream(final ZipPath directory, final DirectoryStream.Filter<? super Path> filter) {
	super(new ZipDirectoryIterator(directory, filter));
    }
    
}
