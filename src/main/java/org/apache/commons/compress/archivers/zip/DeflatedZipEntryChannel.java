/*
 * Shared helpers for channels that inflate deflated entries. They move bytes between heap buffers
 * and an Inflater, fetch compressed input from the archive, and turn inflater failures into
 * ZipException or IOException.
 */
package org.apache.commons.compress.archivers.zip;

import java.io.EOFException;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;
import java.util.zip.ZipException;

public abstract class DeflatedZipEntryChannel extends ZipEntryChannel {

	DeflatedZipEntryChannel(SeekableByteChannel archiveChannel, long offset, long size) {
		super(archiveChannel, offset, size);
	}

	protected static void setInflaterInput(Inflater inflater, Buffer buffer) {
		assert buffer.hasArray() && buffer.array() instanceof byte[];
		// This uses the backing array from position to limit and does not move the buffer's
		// position.
		inflater.setInput((byte[]) buffer.array(), buffer.arrayOffset() + buffer.position(), buffer.remaining());
	}

	protected static int getInflaterOutput(Inflater inflater, Buffer buffer) throws ZipException {
		assert buffer.hasArray() && buffer.array() instanceof byte[];
		try {
			// Output is written from the buffer's position onward without advancing it, so callers
			// add the returned count themselves.
			return inflater.inflate((byte[]) buffer.array(), buffer.arrayOffset() + buffer.position(), buffer.remaining());
		} catch (DataFormatException e) {
			throw (ZipException) new ZipException().initCause(e);
		}
	}

	protected static ByteBuffer readFromArchive(SeekableByteChannel archiveChannel, long offset, Inflater inflater, ByteBuffer buffer) throws IOException {
		final int read;
		synchronized (archiveChannel) {
			// getBytesRead is the number of compressed bytes consumed so far, so the read resumes
			// where the inflater stopped. Holding the lock keeps the seek and the read together
			// when several channels share the archive channel.
			archiveChannel.position(offset + inflater.getBytesRead());
			read = archiveChannel.read(buffer);
			// Reaching the end of the archive before the entry's data is complete is reported as
			// EOFException.
			if (read < 0) {
				throw new EOFException();
			}
		}
		return buffer;
	}

	protected static void checkDictionary(Inflater inflater) throws IOException {
		if (inflater.needsDictionary()) {
			throw new IOException("inflater requires dictionary to continue");
		}
	}

}
