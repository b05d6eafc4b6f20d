/*
 * Recognises tar data from its first header block: the library's magic check is tried first, and
 * otherwise the bytes are parsed as a header and its checksum is tested. Parse failures count as
 * no match.
 */
package com.garnorio.nio.tarfs;

import java.io.UncheckedIOException;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

public final class TarArchiveChecksum {

	/**
	 * One tar header block is 512 bytes.
	 */
	public static final int MAX_BYTES_USED = 512;

	private TarArchiveChecksum() {
	}

	public static boolean matches(byte[] signature, int length) {
		return TarArchiveInputStream.matches(signature, length) || validTarChecksum(signature);
	}

	private static boolean validTarChecksum(byte[] signature) {
		try {
			TarArchiveEntry tae = new TarArchiveEntry(signature);
			return tae.isCheckSumOK();
		} catch (IllegalArgumentException | ArrayIndexOutOfBoundsException | UncheckedIOException iae) {
			return false;
		}
	}

}
