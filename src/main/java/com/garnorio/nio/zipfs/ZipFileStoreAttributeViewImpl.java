/*
 * Immutable settings for opening a ZIP archive, read once from the file system environment map.
 */
package com.garnorio.nio.zipfs;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public final class ZipFileStoreAttributeViewImpl implements ZipFileStoreAttributeView {
    
    private final Charset encoding;
    private final boolean useUnicodeExtraFields;
    
    private ZipFileStoreAttributeViewImpl(Charset encoding, boolean useUnicodeExtraFields) {
	this.encoding = Preconditions.checkNotNull(encoding);
	this.useUnicodeExtraFields = useUnicodeExtraFields;
    }
    
    /**
     * Missing keys default to UTF-8 and true. A value of the wrong type fails with
     * ClassCastException, and a null map fails with NullPointerException. Example: a map holding
     * only "encoding" as ISO-8859-1 yields ISO-8859-1 with Unicode extra fields on.
     */
    public static ZipFileStoreAttributeView create(Map<String, ?> environment) {
	Charset encoding = Optional.fromNullable((Charset) environment.get("encoding")).or(StandardCharsets.UTF_8);
	boolean useUnicodeExtraFields = Optional.fromNullable((Boolean) environment.get("useUnicodeExtraFields")).or(true);
	return new ZipFileStoreAttributeViewImpl(encoding, useUnicodeExtraFields);
    }
    
    @Override
    public String name() {
	return ZipFileStoreAttributeView.NAME;
    }
    
    @Override
    public Charset encoding() {
	return encoding;
    }
    
    @Override
    public boolean useUnicodeExtraFields() {
	return useUnicodeExtraFields;
    }
    
}
