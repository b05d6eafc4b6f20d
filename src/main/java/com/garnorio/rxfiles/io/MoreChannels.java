/*
 * Views a window of a seekable channel as its own read-only channel. The view keeps its own
 * position and moves the underlying channel to offset plus that position before each read, so
 * reads through the view change the underlying channel's position.
 */
package com.garnorio.rxfiles.io;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.NonWritableChannelException;
import java.nio.channels.SeekableByteChannel;

/**
 * Helpers for channels.
 */
final class MoreChannels {
  private MoreChannels() {
  }

  /**
   * A read-only view of {@code length} bytes of the channel starting at {@code offset}; position 0 of the view is
   * {@code offset} of the channel. Closing the view closes the channel.
   */
  static SeekableByteChannel slice(final SeekableByteChannel channel, final long offset, final long length) {
    Preconditions.checkArgument(offset >= 0 && length >= 0);
    return new SeekableByteChannel() {
      private long position;

      @Override
      public int read(ByteBuffer dst) throws IOException {
        // The window ends at length or at the channel's end, whichever comes first, and this is
        // checked again on each read. Example: offset 100, length 50 and a channel size of 120
        // give end 20.
        long end = Math.min(length, channel.size() - offset);
        if (position >= end) {
          return -1;
        }
        // Reading into a slice with a lower limit stops at the window's end without changing dst's
        // own limit, so dst's position must then be advanced by hand.
        ByteBuffer limited = dst.slice();
        limited.limit((int) Math.min(limited.remaining(), end - position));
        channel.position(offset + position);
        int n = channel.read(limited);
        if (n > 0) {
          dst.position(dst.position() + n);
          position += n;
        }
        return n;
      }

      @Override
      public int write(ByteBuffer src) {
        throw new NonWritableChannelException();
      }

      @Override
      public long position() {
        return position;
      }

      @Override
      public SeekableByteChannel position(long newPosition) {
        // Positions past the end are accepted; the next read then returns -1.
        Preconditions.checkArgument(newPosition >= 0, "negative position: %s", newPosition);
        position = newPosition;
        return this;
      }

      @Override
      public long size() throws IOException {
        // Clamped at 0 when the offset lies past the channel's end.
        return Math.max(0, Math.min(length, channel.size() - offset));
      }

      @Override
      public SeekableByteChannel truncate(long size) {
        throw new NonWritableChannelException();
      }

      @Override
      public boolean isOpen() {
        return channel.isOpen();
      }

      @Override
      public void close() throws IOException {
        channel.close();
      }
    };
  }
}
