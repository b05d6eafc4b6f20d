/*
 * Backs a ZIP file system with one ZipFile2, opened on the archive when the store is constructed
 * and closed with the store. It adds the "zip" file attribute view and the ZIP store view to what
 * the shared archive store supports. It answers "zip:encoding" and "zip:useUnicodeExtraFields"
 * from the settings view and passes every other attribute request to the superclass.
 */
package com.garnorio.nio.zipfs;

import com.garnorio.nio.spi.archive.ArchiveFileStore;
import com.google.common.base.Objects;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.attribute.FileAttributeView;
import java.nio.file.attribute.FileStoreAttributeView;

import org.apache.commons.compress.archivers.zip.ZipFile2;

public class ZipFileStore extends ArchiveFileStore {
    
    private final ZipFileStoreAttributeView attributes;
    private final ZipFile2 zipFile;
    
    protected ZipFileStore(Path zipPath, ZipFileStoreAttributeView attributes) throws IOException {
	super(zipPath);
	this.attributes = attributes;
	// The charset is passed by name. Because the archive is opened here, an unreadable file makes
	// construction fail with IOException.
	zipFile = new ZipFile2(zipPath, attributes.encoding().toString(), attributes.useUnicodeExtraFields());
    }
    
    protected ZipFile2 zipFile() {
	return zipFile;
    }
    
    @Override
    public String type() {
	return ZipFileAttributeView.NAME;
    }
    
    @Override
    public void close() throws IOException {
	zipFile.close();
    }
    
    @Override
    public boolean supportsFileAttributeView(Class<? extends FileAttributeView> type) {
	if (type.equals(ZipFileAttributeView.class)) {
	    return true;
	} else {
	    return super.supportsFileAttributeView(type);
	}
    }
    
    @Override
    public boolean supportsFileAttributeView(String name) {
	if (Objects.equal(name, ZipFileAttributeView.NAME)) {
	    return true;
	} else {
	    return super.supportsFileAttributeView(name);
	}
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public <V extends FileStoreAttributeView> V getFileStoreAttributeView(Class<V> type) {
	if (type.equals(ZipFileStoreAttributeView.class)) {
	    return type.cast(attributes);
	} else {
	    return (V) super.getFileStoreAttributeView(type);
	}
    }
    
    @Override
    @SuppressWarnings("fallthrough")
    public Object getAttribute(String attribute) throws IOException {
	switch (attribute) {
	case "zip:encoding":
	    // Yields the Charset object itself, not its name.
	    return attributes.encoding();
	case "zip:useUnicodeExtraFields":
	    return attributes.useUnicodeExtraFields();
	default:
	    return super.getAttribute(attribute);
	}
    }
    
}
