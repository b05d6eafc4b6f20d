/*
 * Store-level settings a ZIP archive is opened with: the entry name charset and whether Unicode
 * extra fields are used.
 */
package com.garnorio.nio.zipfs;

import java.nio.charset.Charset;
import java.nio.file.attribute.FileStoreAttributeView;

public interface ZipFileStoreAttributeView extends FileStoreAttributeView {
    public static final String NAME = "zip";
    
    public Charset encoding();
    
    public boolean useUnicodeExtraFields();
}
