package org.apache.commons.compress.archivers.zip;

import java.io.IOException;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * A {@link ZipFile} whose entries can also be read as seekable channels over one shared channel
 * to the archive: stored entries straight from the archive, deflated entries of up to 8 MB
 * inflated in memory and larger ones through a temporary file.
 */
public class ZipFile2 extends ZipFile {

	private static final long MAX_IN_MEMORY_SIZE = 8 * 1024 * 1024;

	private final SeekableByteChannel archive;

	public ZipFile2(Path path, String encoding, boolean useUnicodeExtraFields) throws IOException {
		super(path, encoding, useUnicodeExtraFields);
		archive = Files.newByteChannel(path, StandardOpenOption.READ);
	}

	/**
	 * @throws UnsupportedZipFeatureException
	 *             if the entry is neither stored nor deflated
	 */
	public SeekableByteChannel getByteChannel(ZipArchiveEntry entry) throws IOException {
		switch (entry.getMethod()) {
			case ZipArchiveEntry.STORED:
				return new StoredZipEntryChannel(archive, entry.getDataOffset(), entry.getSize());
			case ZipArchiveEntry.DEFLATED:
				if (entry.getSize() <= MAX_IN_MEMORY_SIZE) {
					return new DeflatedInMemoryZipEntryChannel(archive, entry.getDataOffset(), (int) entry.getSize(),
							(int) entry.getCompressedSize());
				}
				return new DeflatedTempFileZipEntryChannel(archive, entry.getDataOffset(), entry.getSize());
			default:
				throw new UnsupportedZipFeatureException(ZipMethod.getMethodByCode(entry.getMethod()), entry);
		}
	}

	@Override
	public void close() throws IOException {
		try {
			archive.close();
		} finally {
			super.close();
		}
	}

}
