/*
 * Holds the fixed settings of one TAR file store: block size, record size, entry name charset and
 * compression. They are read once from the environment map given when the file system is created
 * and never change afterwards.
 */
package com.garnorio.nio.tarfs;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public final class TarFileStoreAttributeViewImpl implements TarFileStoreAttributeView {
    
    private final int blockSize;
    private final int recordSize;
    private final Compression compression;
    private final Charset encoding;
    
    private TarFileStoreAttributeViewImpl(int blockSize, int recordSize, Charset encoding, Compression compression) {
	this.blockSize = blockSize;
	this.recordSize = recordSize;
	this.encoding = Preconditions.checkNotNull(encoding);
	this.compression = Preconditions.checkNotNull(compression);
    }
    
    /**
     * Missing keys fall back to 10240, 512 and UTF-8. A present value of the wrong type fails here
     * with ClassCastException, and a null compression fails in the constructor. Example: an empty
     * map with GZIP yields 10240, 512, UTF-8 and GZIP.
     */
    public static TarFileStoreAttributeView create(Compression compression, Map<String, ?> environment) {
	int blockSize = Optional.fromNullable((Integer) environment.get("blockSize")).or(10240);
	int recordSize = Optional.fromNullable((Integer) environment.get("recordSize")).or(512);
	Charset encoding = Optional.fromNullable((Charset) environment.get("encoding")).or(StandardCharsets.UTF_8);
	return new TarFileStoreAttributeViewImpl(blockSize, recordSize, encoding, compression);
    }
    
    @Override
    public String name() {
	return "tar";
    }
    
    @Override
    public int blockSize() {
	return blockSize;
    }
    
    @Override
    public int recordSize() {
	return recordSize;
    }
    
    @Override
    public Charset encoding() {
	return encoding;
    }
    
    @Override
    public Compression compression() {
	return compression;
    }
    
}
