/*
 * Base FileSystem for one archive, built around a single store and a path factory that subclasses
 * supply. Roots, stores and read-only state all come from getFileStore(), and getPath joins its
 * parts before handing them to newPath. Closing the file system closes that store.
 */
package com.garnorio.nio.spi.archive;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.FileSystem;
import java.nio.file.Path;
import java.nio.file.WatchService;
import java.nio.file.attribute.UserPrincipalLookupService;

/**
 * A read-only file system over one archive: one store, one root "/", and '/' as the separator.
 */
public abstract class ArchiveFileSystem extends FileSystem {

	private final ArchiveFileSystemProvider provider;

	protected ArchiveFileSystem(ArchiveFileSystemProvider provider) {
		// The provider is fixed at construction and cannot be null.
		this.provider = Preconditions.checkNotNull(provider);
	}

	protected abstract ArchiveFileStore getFileStore();

	protected abstract ArchivePath newPath(String path);

	@Override
	public ArchiveFileSystemProvider provider() {
		return provider;
	}

	/**
	 * Closes the store, which releases the archive.
	 */
	@Override
	public void close() throws IOException {
		getFileStore().close();
	}

	@Override
	public boolean isReadOnly() {
		// Defers to the store, which in ArchiveFileStore always answers true.
		return getFileStore().isReadOnly();
	}

	@Override
	public String getSeparator() {
		return "/";
	}

	@Override
	public Iterable<Path> getRootDirectories() {
		// Builds a new "/" path on each call rather than caching one.
		return ImmutableList.<Path> of(newPath("/"));
	}

	@Override
	public Iterable<FileStore> getFileStores() {
		return ImmutableList.<FileStore> of(getFileStore());
	}

	@Override
	public ArchivePath getPath(String first, String... more) {
		// Joins the parts with '/' and does not normalize the result. For example, getPath("a",
		// "b/c") passes "a/b/c" to newPath, and getPath("a", "/b") gives "a//b".
		return newPath(Joiner.on('/').join(Lists.asList(first, more)));
	}

	@Override
	public UserPrincipalLookupService getUserPrincipalLookupService() {
		// User and group lookup and watching are not offered, so both throw
		// UnsupportedOperationException.
		throw new UnsupportedOperationException();
	}

	@Override
	public WatchService newWatchService() {
		throw new UnsupportedOperationException();
	}

}
