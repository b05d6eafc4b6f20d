/*
 * Names an entry inside a TAR file system and resolves it to an archive entry for attribute reads
 * and content channels. Lookups go to the TarFileStore. The root, and directory-style names that
 * are not stored, get synthesized entries.
 */
package com.garnorio.nio.tarfs;

import com.garnorio.nio.spi.archive.ArchiveEntryPath;

import java.io.IOException;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.FileAttributeView;
import java.nio.file.attribute.PosixFileAttributeView;
import java.util.Set;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;

public class TarPath extends ArchiveEntryPath<TarArchiveEntry> {
    
    protected TarPath(TarFileSystem fileSystem, CharSequence name) {
	super(fileSystem, name);
    }
    
    @Override
    protected TarPath createPath(CharSequence name) {
	return new TarPath(getFileSystem(), name);
    }
    
    @Override
    protected DirectoryStream<Path> createDirectoryStream(DirectoryStream.Filter<? super Path> filter) {
	return new TarDirectoryStream(this, filter);
    }
    
    @Override
    public TarFileSystem getFileSystem() {
	return (TarFileSystem) super.getFileSystem();
    }
    
    @Override
    protected TarFileStore getFileStore() {
	return (TarFileStore) super.getFileStore();
    }
    
    @Override
    protected TarArchiveEntry entry() throws IOException {
	// Store names carry no leading slash, so "/a/./b" becomes "a/b" for the first lookup.
	final String name = toAbsolutePath().normalize().toString().substring(1);
	// A read failure is passed on to the caller rather than treated as not found.
	TarArchiveEntry entry = getFileStore().entry(name);
	if (entry == null && name.isEmpty()) {
	    entry = new TarArchiveEntry("/", true);
	    entry.setSize(0);
	}
	// A name ending in "/" with no stored entry gets a zero-size directory entry, so such a
	// directory still resolves.
	if (entry == null && name.endsWith("/")) {
	    entry = new TarArchiveEntry(name, true);
	    entry.setSize(0);
	}
	if (entry == null) {
	    // Falls back to the absolute name without normalization, for entries stored under names
	    // such as "a/../b" that normalization would rewrite.
	    entry = getFileStore().entry(toAbsolutePath().toString().substring(1));
	}
	if (entry == null) {
	    throw new NoSuchFileException(toString());
	}
	return entry;
    }
    
    @Override
    protected <V extends FileAttributeView> V getFileAttributeView(Class<V> type, LinkOption... options) {
	V view = super.getFileAttributeView(type, options);
	if (view == null) {
	    if (type.equals(TarFileAttributeView.class)) {
		view = type.cast(null);
	    } else if (type.equals(PosixFileAttributeView.class)) {
		view = type.cast(null);
	    }
	}
	return view;
    }
    
    @Override
    protected SeekableByteChannel newByteChannel(Set<? extends OpenOption> options, FileAttribute<?>... attrs) throws IOException {
	// The channel comes from the store for the entry that entry() resolves, so a missing entry
	// fails with NoSuchFileException before anything is opened.
	return getFileStore().open(entry());
    }
    
    @Override
    protected boolean isHidden() throws IOException {
	return false;
    }
    
}
