package com.garnorio.nio.spi.archive;

import com.garnorio.scan.core.nio.file.spi.AbstractBasicFileAttributeView;
import com.google.common.base.Function;

import java.io.IOException;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.LinkOption;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.FileAttributeView;
import java.util.Set;

import org.apache.commons.compress.archivers.ArchiveEntry;

/**
 * A path naming one entry of an archive; its attributes are read from that entry.
 */
public abstract class ArchiveEntryPath<E extends ArchiveEntry> extends ArchivePath {

	protected ArchiveEntryPath(ArchiveFileSystem fileSystem, CharSequence name) {
		super(fileSystem, name);
	}

	/**
	 * @return the entry this path names
	 * @throws IOException
	 *             if there is no such entry
	 */
	protected abstract E entry() throws IOException;

	/**
	 * @return a function giving the absolute path of an entry in this path's file system
	 */
	public Function<E, Path> toPath() {
		return entry -> createPath("/" + entry.getName());
	}

	protected BasicArchiveFileAttributes createBasicFileAttributes() throws IOException {
		return new BasicArchiveFileAttributes(entry());
	}

	@Override
	protected <V extends FileAttributeView> V getFileAttributeView(Class<V> type, LinkOption... options) {
		if (type.equals(BasicFileAttributeView.class)) {
			return type.cast(new AbstractBasicFileAttributeView() {
				@Override
				public BasicFileAttributes readAttributes() throws IOException {
					return createBasicFileAttributes();
				}
			});
		}
		return null;
	}

	// Declared again here so that the provider of this package may call them.

	@Override
	protected abstract DirectoryStream<Path> createDirectoryStream(DirectoryStream.Filter<? super Path> filter) throws IOException;

	@Override
	protected abstract boolean isHidden() throws IOException;

	@Override
	protected abstract SeekableByteChannel newByteChannel(Set<? extends OpenOption> options, FileAttribute<?>... attrs) throws IOException;

}
