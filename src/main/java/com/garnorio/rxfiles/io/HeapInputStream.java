package com.garnorio.rxfiles.io;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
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
    ByteBuffer region = ByteBuffer.wrap(buf, offset, length).slice().asReadOnlyBuffer();
    return com.garnorio.scan.core.nio.channels.MoreChannels.asChannel(region);
  }
}
