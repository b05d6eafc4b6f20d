package com.garnorio.nio.spi;

import com.garnorio.scan.core.nio.file.spi.AbstractPath;

import java.io.IOException;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.AccessMode;
import java.nio.file.DirectoryStream;
import java.nio.file.FileStore;
import java.nio.file.FileSystem;
import java.nio.file.LinkOption;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.FileAttributeView;
import java.util.Set;

/**
 * A path that carries the file operations of its provider: the provider hands each call on to the
 * path it is given.
 */
public abstract class BasePath extends AbstractPath {

	protected BasePath(FileSystem fileSystem) {
		super(fileSystem);
	}

	protected abstract FileStore getFileStore();

	protected abstract void checkAccess(AccessMode... modes) throws IOException;

	protected abstract DirectoryStream<Path> createDirectoryStream(DirectoryStream.Filter<? super Path> filter) throws IOException;

	/**
	 * @return the view, or null if the type is not supported
	 */
	protected abstract <V extends FileAttributeView> V getFileAttributeView(Class<V> type, LinkOption... options);

	protected abstract boolean isHidden() throws IOException;

	protected abstract SeekableByteChannel newByteChannel(Set<? extends OpenOption> options, FileAttribute<?>... attrs) throws IOException;

}
