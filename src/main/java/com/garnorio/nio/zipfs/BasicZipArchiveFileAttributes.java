/*
 * Basic attributes of a ZIP entry. They refine symbolic-link detection with the entry's Unix mode,
 * while the shared archive attributes cover the rest.
 */
package com.garnorio.nio.zipfs;

import com.garnorio.nio.spi.archive.BasicArchiveFileAttributes;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;

public class BasicZipArchiveFileAttributes extends BasicArchiveFileAttributes {
    
    BasicZipArchiveFileAttributes(ZipArchiveEntry entry) {
	super(entry);
    }
    
    @Override
    protected ZipArchiveEntry entry() {
	return (ZipArchiveEntry) super.entry();
    }
    
    @Override
    public boolean isSymbolicLink() {
	return entry().getUnixMode() != 0xffff && entry().isUnixSymlink();
    }
    
}
