/*
 * Represents one opened ZIP archive as a file system over its ZipFileStore, creating ZipPath
 * objects for path strings and offering the "basic" and "zip" views. Whether it is open is decided
 * by the provider, not by a flag kept here.
 */
package com.garnorio.nio.zipfs;

import com.garnorio.nio.spi.archive.ArchiveFileSystem;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.nio.file.PathMatcher;
import java.util.Set;

public class ZipFileSystem extends ArchiveFileSystem {
    
    final private ZipFileStore store;
    
    protected ZipFileSystem(ZipFileSystemProvider provider, ZipFileStore store) {
	super(provider);
	this.store = Preconditions.checkNotNull(store);
    }
    
    @Override
    protected ZipFileStore getFileStore() {
	return store;
    }
    
    @Override
    public ZipFileSystemProvider provider() {
	return (ZipFileSystemProvider) super.provider();
    }
    
    @Override
    public boolean isOpen() {
	return provider().isOpen(this);
    }
    
    @Override
    public void close() throws IOException {
	// The provider forgets this instance only after the superclass close finishes. If that close
	// throws, isOpen still reports true.
	super.close();
	provider().close(this);
    }
    
    @Override
    public Set<String> supportedFileAttributeViews() {
	return ImmutableSet.of("basic", ZipFileAttributeView.NAME);
    }
    
    @Override
    protected ZipPath newPath(String zipPath) {
	return new ZipPath(this, zipPath);
    }
    
    @Override
    public PathMatcher getPathMatcher(String syntaxAndPattern) {
        // Path matchers are not supported.
        return null;
    }
    
}
