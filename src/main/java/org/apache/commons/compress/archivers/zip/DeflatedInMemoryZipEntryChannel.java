/*
 * Serves a deflated entry from one heap buffer that holds its whole inflated content, filled once
 * in the constructor. After that, reads and seeks work on that buffer alone and never go back to
 * the archive.
 */
package org.apache.commons.compress.archivers.zip;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.util.zip.Inflater;

public class DeflatedInMemoryZipEntryChannel extends DeflatedZipEntryChannel {

	private ByteBuffer buffer;

	DeflatedInMemoryZipEntryChannel(SeekableByteChannel archiveChannel, long offset, int size, int compressedSize) throws IOException {
		super(archiveChannel, offset, size);
		buffer = inflate(archiveChannel, offset, size, compressedSize);
	}

	@Override
	public void close() throws IOException {
		buffer = null;
		super.close();
	}

	@Override
	public long position() throws IOException {
		return buffer.position();
	}

	@Override
	public SeekableByteChannel position(long newPosition) throws IOException {
		checkChannelOpen();
		// Positions above Integer.MAX_VALUE are clamped. A position past the inflated length makes
		// ByteBuffer throw IllegalArgumentException.
		buffer.position((int) Math.min(newPosition, Integer.MAX_VALUE));
		return this;
	}

	@Override
	protected int readEntry(ByteBuffer dst) throws IOException {
		// This copies straight from the backing array, which does not move the buffer's position,
		// so the position is advanced by hand.
		final int length = Math.min(dst.remaining(), buffer.remaining());
		dst.put(buffer.array(), buffer.arrayOffset() + buffer.position(), length);
		buffer.position(buffer.position() + length);
		return length;
	}

	private static ByteBuffer inflate(SeekableByteChannel archiveChannel, long offset, int size, int compressedSize) throws IOException {
		final ByteBuffer buffer = ByteBuffer.allocate(size);
		final Inflater inflater = new Inflater(true);
		try {
			// A raw (nowrap) Inflater needs one extra byte beyond the compressed data. For
			// example, compressedSize 100 gives a 101-byte chunk, while 5000 is capped at 1024.
			final ByteBuffer archiveBuffer = ByteBuffer.allocate(Math.min(compressedSize + 1, 1024));
			while (buffer.remaining() > 0 && !inflater.finished()) {
				int inflated = getInflaterOutput(inflater, buffer);
				while (inflated == 0 && !inflater.finished()) {
					checkDictionary(inflater);
					if (inflater.needsInput()) {
						// This caps the read at one byte past the compressed data. For example,
						// with compressedSize 5000 and totalIn 4500 the limit is min(1024, 501) =
						// 501.
						archiveBuffer.clear().limit(Math.min(archiveBuffer.capacity(), compressedSize - inflater.getTotalIn() + 1));
						readFromArchive(archiveChannel, offset, inflater, archiveBuffer);
						setInflaterInput(inflater, archiveBuffer.flip());
					}
					inflated = getInflaterOutput(inflater, buffer);
				}
				buffer.position(buffer.position() + inflated);
			}
		} finally {
			inflater.end();
		}
		// Flipping leaves position 0 and limit equal to the number of inflated bytes.
		buffer.flip();
		return buffer;
	}

}
