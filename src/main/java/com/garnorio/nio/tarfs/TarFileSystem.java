/*
 * Represents one opened TAR archive as a file system over its TarFileStore and creates TarPath
 * objects for path strings. Whether it is open is decided by the provider that recorded it, not by
 * a flag kept here.
 */
package com.garnorio.nio.tarfs;

import com.garnorio.nio.spi.archive.ArchiveFileSystem;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.nio.file.PathMatcher;
import java.util.Set;

public class TarFileSystem extends ArchiveFileSystem {
    
    private final TarFileStore store;
    
    TarFileSystem(TarFileSystemProvider provider, TarFileStore store) {
	super(provider);
	this.store = Preconditions.checkNotNull(store);
    }
    
    @Override
    protected TarFileStore getFileStore() {
	return store;
    }
    
    @Override
    public TarFileSystemProvider provider() {
	return (TarFileSystemProvider) super.provider();
    }
    
    @Override
    public boolean isOpen() {
	// Open means the provider still holds this instance, until close.
	return provider().isOpen(this);
    }
    
    @Override
    public void close() throws IOException {
	// The superclass closes first, then the provider forgets this instance, after which isOpen
	// reports false. If super.close throws, the provider still counts the instance as open.
	super.close();
	provider().close(this);
    }
    
    @Override
    public Set<String> supportedFileAttributeViews() {
	return ImmutableSet.of("basic", "posix", "tar");
    }
    
    @Override
    protected TarPath newPath(String tarPath) {
	return new TarPath(this, tarPath);
    }
    
    @Override
    public PathMatcher getPathMatcher(String syntaxAndPattern) {
        // Path matchers are not supported.
        return null;
    }
    
}
