/*
 * Inflates a deflated entry on demand into a temporary file that is deleted when closed. Reads and
 * seeks go to that file. readEntry inflates more only when the requested range runs past what has
 * already been written. inflatedLength counts the inflated bytes the file holds, and each write
 * appends at that point while keeping the reader's position.
 */
package org.apache.commons.compress.archivers.zip;

import com.google.common.primitives.Ints;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.zip.Inflater;

public final class DeflatedTempFileZipEntryChannel extends DeflatedZipEntryChannel {

	private final Inflater inflater = new Inflater(true);
	private final FileChannel file;
	/**
	 * Each inflate step outputs at most this many bytes. The buffer is set to null once the whole
	 * entry is in the file.
	 */
	private ByteBuffer fileBuffer = ByteBuffer.allocate(8192); // 8kb
	private long inflatedLength;

	DeflatedTempFileZipEntryChannel(SeekableByteChannel archiveChannel, long offset, long size) throws IOException {
		super(archiveChannel, offset, size);
		file = FileChannel.open(Files.createTempFile(getClass().getSimpleName(), ".zipentry"),
				StandardOpenOption.WRITE, StandardOpenOption.READ, StandardOpenOption.DELETE_ON_CLOSE
		);
		try {
			// This primes the file with up to 8192 bytes. On failure, the inflater and the file
			// are released before the exception is rethrown, and any close error is attached as
			// suppressed.
			inflate((int) Math.min(8192, size));
		} catch (IOException | RuntimeException e) {
			inflater.end();
			try {
				file.close();
			} catch (IOException suppressed) {
				e.addSuppressed(suppressed);
			}
			throw e;
		}
	}

	@Override
	public void close() throws IOException {
		file.close();
		inflater.end();
		fileBuffer = null;
		super.close();
	}

	@Override
	public long position() throws IOException {
		return file.position();
	}

	@Override
	public SeekableByteChannel position(long newPosition) throws IOException {
		checkChannelOpen();
		file.position(newPosition);
		return this;
	}

	@Override
	protected int readEntry(ByteBuffer dst) throws IOException {
		// The loop repeats until the requested end is covered or the inflater finishes. For
		// example, with inflatedLength 8192, a read at position 8000 into 4096 bytes needs 12096
		// and so triggers inflation, while one at position 0 does not.
		while (position() + dst.remaining() > inflatedLength
				&& !inflate(Ints.saturatedCast(Math.min(position() + dst.remaining(), size() - inflatedLength)))
		);
		return file.read(dst);
	}

	private boolean inflate(int limit) throws IOException {
		int inflated = getInflaterOutput(inflater, fileBuffer.clear());
		while (inflated == 0 && !inflater.finished()) {
			checkDictionary(inflater);
			if (inflater.needsInput()) {
				// The extra byte beyond limit is the padding a raw Inflater needs.
				ByteBuffer buffer = readFromArchive(ByteBuffer.allocate(limit + 1));
				setInflaterInput(inflater, buffer.flip());
			}
			inflated = getInflaterOutput(inflater, fileBuffer.clear());
		}
		// After clear() the position is 0 and getInflaterOutput does not move it, so the limit is
		// set to exactly the bytes just inflated.
		fileBuffer.limit(fileBuffer.position() + inflated);
		writeToFile(fileBuffer);
		// This returns true once the deflate stream has ended, which stops the loop in readEntry.
		return inflater.finished();
	}

	protected ByteBuffer readFromArchive(ByteBuffer buffer) throws IOException {
		return readFromArchive(archiveChannel(), offset(), inflater, buffer);
	}

	private void writeToFile(ByteBuffer buffer) throws IOException {
		long oldPosition = file.position();
		try {
			// Writes always go to the end of the inflated data, even after the reader has seeked
			// elsewhere. The reader's position is restored in finally.
			file.position(inflatedLength);
			while (buffer.hasRemaining()) {
				inflatedLength += file.write(buffer);
			}
			if (inflatedLength == size()) {
				// inflation complete, release the buffer and inflater
				fileBuffer = null;
				inflater.end();
			}
		} finally {
			file.position(oldPosition);
		}
	}

}
