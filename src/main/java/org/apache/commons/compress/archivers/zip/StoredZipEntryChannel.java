/*
 * Serves an entry stored without compression straight from the archive. Each read goes to offset
 * plus this channel's own position and runs under the archive channel's lock.
 */
package org.apache.commons.compress.archivers.zip;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SeekableByteChannel;

public final class StoredZipEntryChannel extends ZipEntryChannel {

	/**
	 * This is kept apart from the archive channel's position, so several entry channels can share
	 * one archive channel.
	 */
	private long position;

	StoredZipEntryChannel(SeekableByteChannel archiveChannel, long offset, long size) {
		super(archiveChannel, offset, size);
	}

	@Override
	protected int readEntry(ByteBuffer dst) throws IOException {
		final int read;
		SeekableByteChannel archiveChannel = archiveChannel();
		synchronized (archiveChannel) {
			final long entryPosition = position();
			// The seek, the read and the position update happen inside one lock, so a concurrent
			// reader cannot move the archive channel in between.
			read = archiveChannel.position(offset() + entryPosition).read(dst);
			position(entryPosition + read);
		}
		return read;
	}

	@Override
	public long position() {
		return position;
	}

	@Override
	public SeekableByteChannel position(long newPosition) throws ClosedChannelException {
		checkChannelOpen();
		// A position past size is allowed. remaining() then comes out non-positive, so read
		// returns -1.
		Preconditions.checkArgument(newPosition >= 0);
		position = newPosition;
		return this;
	}

}
