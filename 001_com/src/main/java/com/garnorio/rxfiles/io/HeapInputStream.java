package com.garnorio.rxfiles.io;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.NonWritableChannelException;
import java.nio.channels.SeekableByteChannel;

/**
 * An input stream over a byte array region, which can also be read through a {@link SeekableByteChannel}.
 */
public class HeapInputStream extends ByteArrayInputStream {

  private final int offset;
  private final int length;

  public HeapInputStream(byte[] buf, int offset, int length) {
    super(buf, offset, length);
    this.offset = offset;
    this.length = length;
  }

  /**
   * A read-only channel over the whole region, starting at position 0 and independent of this stream's position.
   */
  public SeekableByteChannel getChannel() {
    return new SeekableByteChannel() {
      private long position;
      private boolean open = true;

      @Override
      public int read(ByteBuffer dst) throws IOException {
        ensureOpen();
        if (position >= length) {
          return -1;
        }
        int n = (int) Math.min(dst.remaining(), length - position);
        dst.put(buf, offset + (int) position, n);
        position += n;
        return n;
      }

      @Override
      public int write(ByteBuffer src) {
        throw new NonWritableChannelException();
      }

      @Override
      public long position() throws IOException {
        ensureOpen();
        return position;
      }

      @Override
      public SeekableByteChannel position(long newPosition) throws IOException {
        ensureOpen();
        if (newPosition < 0) {
          throw new IllegalArgumentException("negative position: " + newPosition);
        }
        position = newPosition;
        return this;
      }

      @Override
      public long size() throws IOException {
        ensureOpen();
        return length;
      }

      @Override
      public SeekableByteChannel truncate(long size) {
        throw new NonWritableChannelException();
      }

      @Override
      public boolean isOpen() {
        return open;
      }

      @Override
      public void close() {
        open = false;
      }

      private void ensureOpen() throws ClosedChannelException {
        if (!open) {
          throw new ClosedChannelException();
        }
      }
    };
  }
}
