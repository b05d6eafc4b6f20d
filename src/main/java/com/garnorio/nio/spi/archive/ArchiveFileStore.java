/*
 * Base FileStore for a single archive file, answering size and capability questions from the
 * archive's path alone. It reports read-only, basic-view-only and zero free space. Subclasses
 * supply close, which releases the archive.
 */
package com.garnorio.nio.spi.archive;

import com.google.common.base.Preconditions;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.FileAttributeView;
import java.nio.file.attribute.FileStoreAttributeView;

/**
 * The read-only store of one archive file; its total space is the archive's size and nothing is
 * free.
 */
public abstract class ArchiveFileStore extends FileStore implements Closeable {

	private final Path archive;

	protected ArchiveFileStore(Path archive) {
		// A null archive fails here with NullPointerException, so every method below can rely on
		// the path being set.
		this.archive = Preconditions.checkNotNull(archive);
	}

	/**
	 * @return the archive file
	 */
	public Path path() {
		return archive;
	}

	@Override
	public String name() {
		return archive.toString();
	}

	@Override
	public boolean isReadOnly() {
		return true;
	}

	@Override
	public long getTotalSpace() throws IOException {
		// Reads the archive's size on disk each time it is called, so this throws IOException if
		// the archive is gone.
		return Files.size(archive);
	}

	@Override
	public long getUsableSpace() {
		// Zero because nothing can be written to an archive store.
		return 0;
	}

	@Override
	public long getUnallocatedSpace() {
		return 0;
	}

	@Override
	public boolean supportsFileAttributeView(Class<? extends FileAttributeView> type) {
		return type.equals(BasicFileAttributeView.class);
	}

	@Override
	public boolean supportsFileAttributeView(String name) {
		return "basic".equals(name);
	}

	@Override
	public <V extends FileStoreAttributeView> V getFileStoreAttributeView(Class<V> type) {
		// No store-level attribute views exist, so every type gets null.
		return null;
	}

	@Override
	public Object getAttribute(String attribute) throws IOException {
		// Takes bare names without a view prefix. For example "totalSpace" returns the archive
		// size, while "basic:totalSpace" or any other name throws UnsupportedOperationException.
		switch (attribute) {
			case "totalSpace":
				return getTotalSpace();
			case "usableSpace":
				return getUsableSpace();
			case "unallocatedSpace":
				return getUnallocatedSpace();
			default:
				throw new UnsupportedOperationException("attribute: " + attribute);
		}
	}

}
