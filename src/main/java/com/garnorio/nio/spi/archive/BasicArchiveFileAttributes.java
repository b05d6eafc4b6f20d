/*
 * Adapts a Commons Compress archive entry to NIO basic file attributes, reading the time, size and
 * directory flag from the entry on each call. Anything that is not a directory counts as a regular
 * file, and no file key is offered.
 */
package com.garnorio.nio.spi.archive;

import com.garnorio.scan.core.nio.file.spi.AbstractBasicFileAttributes;
import com.google.common.base.Preconditions;

import java.nio.file.attribute.FileTime;

import org.apache.commons.compress.archivers.ArchiveEntry;

public class BasicArchiveFileAttributes extends AbstractBasicFileAttributes {
	private final ArchiveEntry entry;

	protected BasicArchiveFileAttributes(ArchiveEntry entry) {
		super();
		// A null entry fails here with NullPointerException instead of on the first attribute
		// read.
		this.entry = Preconditions.checkNotNull(entry);
	}

	protected ArchiveEntry entry() {
		return entry;
	}

	@Override
	public FileTime lastModifiedTime() {
		return FileTime.fromMillis(entry().getLastModifiedDate().getTime());
	}

	@Override
	public long size() {
		return entry().getSize();
	}

	@Override
	public boolean isRegularFile() {
		return !entry().isDirectory();
	}

	@Override
	public boolean isDirectory() {
		return entry().isDirectory();
	}

	@Override
	public Object fileKey() {
		return null;
	}
}
