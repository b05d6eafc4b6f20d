/*
 * Per-entry attribute view type for ZIP archives, identified by the name "zip".
 */
package com.garnorio.nio.zipfs;

import java.nio.file.attribute.FileAttributeView;

public interface ZipFileAttributeView extends FileAttributeView {
    
    public static final String NAME = "zip";
    
    @Override public String name();
    
}
