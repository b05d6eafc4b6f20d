/*
 * Describes a tar file store as the "tar" attribute view, giving its block and record sizes, name
 * encoding and outer compression.
 */
package com.garnorio.nio.tarfs;

import java.nio.charset.Charset;
import java.nio.file.attribute.FileStoreAttributeView;

public interface TarFileStoreAttributeView extends FileStoreAttributeView {
	public static final String NAME = "tar";

	public static enum Compression {
		NONE, GZIP, BZIP2, XZ
	}

	int blockSize();

	int recordSize();

	Charset encoding();

	Compression compression();
}
