/*
 * Base for read-only channels over one archive entry that starts at offset in the archive channel
 * and is size bytes long. read() checks that the channel is open and stops at the entry's end,
 * then hands the copying to readEntry. Subclasses supply position handling. Writes and truncation
 * always throw NonWritableChannelException.
 */
package org.apache.commons.compress.archivers.zip;

import com.google.common.primitives.Ints;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.NonWritableChannelException;
import java.nio.channels.SeekableByteChannel;

public abstract class ZipEntryChannel implements SeekableByteChannel {

	private final SeekableByteChannel archiveChannel;
	private final long offset;
	private final long size;
	private boolean closed;

	ZipEntryChannel(SeekableByteChannel archiveChannel, long offset, long size) {
		this.archiveChannel = archiveChannel;
		this.offset = offset;
		this.size = size;
	}

	@Override
	public final int read(ByteBuffer dst) throws IOException {
		checkChannelOpen();
		int result = -1;
		// At or past the entry's end this is zero or negative, and read returns -1 without calling
		// readEntry.
		final int remaining = remaining();
		if (remaining > 0) {
			// When dst has more room than the entry has left, its limit is shrunk for the call.
			// For example, size 100, position 90 and 4096 free bytes give a limit of position +
			// 10, which is restored in finally.
			if (dst.remaining() < remaining) {
				result = readEntry(dst);
			} else {
				final int oldLimit = dst.limit();
				dst.limit(dst.position() + remaining);
				try {
					result = readEntry(dst);
				} finally {
					dst.limit(oldLimit);
				}
			}
		}
		return result;
	}

	protected abstract int readEntry(ByteBuffer dst) throws IOException;

	protected final int remaining() throws IOException {
		// The saturated cast turns a remaining length above Integer.MAX_VALUE, such as 5 GiB, into
		// Integer.MAX_VALUE.
		return Ints.saturatedCast(size - position());
	}

	protected final SeekableByteChannel archiveChannel() {
		return archiveChannel;
	}

	protected final long offset() {
		return offset;
	}

	@Override
	public final long size() {
		return size;
	}

	@Override
	public final boolean isOpen() {
		return !closed;
	}

	@Override
	public void close() throws IOException {
		// This only marks the channel closed and leaves the archive channel open. Subclasses free
		// their own resources and then call this.
		closed = true;
	}

	protected final void checkChannelOpen() throws ClosedChannelException {
		if (closed) {
			throw new ClosedChannelException();
		}
	}

	@Override
	public final int write(ByteBuffer src) {
		throw new NonWritableChannelException();
	}

	@Override
	public final SeekableByteChannel truncate(long size) {
		throw new NonWritableChannelException();
	}

}
