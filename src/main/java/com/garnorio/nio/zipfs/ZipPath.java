/*
 * Maps paths inside a zip file system to archive entries and opens their content. entry() resolves
 * the normalized absolute path to a ZipArchiveEntry, and both attribute reading and byte channels
 * build on it, so a missing entry shows up as NoSuchFileException from either.
 */
package com.garnorio.nio.zipfs;

import com.garnorio.nio.spi.archive.ArchiveEntryPath;
import com.garnorio.nio.spi.archive.BasicArchiveFileAttributes;

import java.io.IOException;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.FileAttributeView;
import java.util.Set;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile2;

public class ZipPath extends ArchiveEntryPath<ZipArchiveEntry> {

	protected ZipPath(ZipFileSystem zipFileSystem, CharSequence name) {
		super(zipFileSystem, name);
	}

	@Override
	protected ZipPath createPath(CharSequence name) {
		return new ZipPath(getFileSystem(), name);
	}

	@Override
	protected ZipDirectoryStream createDirectoryStream(DirectoryStream.Filter<? super Path> filter) {
		return new ZipDirectoryStream(this, filter);
	}

	@Override
	public ZipFileSystem getFileSystem() {
		return (ZipFileSystem) super.getFileSystem();
	}

	@Override
	protected ZipFileStore getFileStore() {
		return (ZipFileStore) super.getFileStore();
	}

	@Override
	protected ZipArchiveEntry entry() throws NoSuchFileException {
		// A path such as "/a/b.txt" is looked up first as "a/b.txt" and then with the slash kept,
		// as "/a/b.txt".
		String name = toAbsolutePath().normalize().toString();
		ZipFile2 zf = getFileStore().zipFile();
		assert name.charAt(0) == '/';
		ZipArchiveEntry entry = zf.getEntry(name.substring(1));
		if (entry == null) {
			entry = zf.getEntry(name);
		}
		// A name ending in "/" that has no stored entry gets a synthetic zero-size entry instead
		// of failing.
		if (entry == null && name.endsWith("/")) {
			entry = new ZipArchiveEntry(name);
			entry.setSize(0);
		}
		if (entry == null) {
			throw new NoSuchFileException(name);
		}
		return entry;
	}

	@Override
	protected <V extends FileAttributeView> V getFileAttributeView(Class<V> type, LinkOption... options) {
		V view = super.getFileAttributeView(type, options);
		// A new view is built only when the base class offers none for ZipFileAttributeView.
		if (view == null && type.equals(ZipFileAttributeView.class)) {
			view = type.cast(new ZipFileAttributeViewImpl());
		}
		return view;
	}

	@Override
	protected BasicArchiveFileAttributes createBasicFileAttributes() throws IOException {
		return new BasicZipArchiveFileAttributes(entry());
	}

	@Override
	protected boolean isHidden() {
		return false;
	}

	@Override
	protected SeekableByteChannel newByteChannel(Set<? extends OpenOption> options, FileAttribute<?>... attrs) throws IOException {
		// The open options and file attributes are not consulted here. A missing entry throws
		// before any channel is opened.
		return getFileStore().zipFile().getByteChannel(entry());
	}

}
