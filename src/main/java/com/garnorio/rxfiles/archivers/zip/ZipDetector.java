package com.garnorio.rxfiles.archivers.zip;

import com.garnorio.rxfiles.io.ResourceByteSource;
import com.garnorio.scanframework.hash.AbstractHashFunction;
import com.garnorio.scanframework.hash.AbstractHasher;
import com.google.common.hash.HashCode;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hasher;

import java.io.IOException;
import java.nio.channels.SeekableByteChannel;
import java.util.zip.ZipException;

/**
 * Finds where a zip archive starts in a stream of bytes: at the first local file header (or, for an empty archive,
 * the end of central directory record), provided an end of central directory record follows. Data before it, such
 * as the stub of a self-extracting archive, is skipped. The result is kept with the content as a "signature" hash.
 */
public final class ZipDetector extends AbstractHasher {
  private static final int LOCAL_FILE_HEADER = 0x04034b50;
  private static final int END_OF_CENTRAL_DIRECTORY = 0x06054b50;

  /** The hash function under which the zip start offset is stored; its "hash" is the offset, or -1. */
  private static final HashFunction SIGNATURE = new AbstractHashFunction() {
    @Override
    public Hasher newHasher() {
      return new ZipDetector();
    }

    @Override
    public int bits() {
      return Long.SIZE;
    }

    @Override
    public String toString() {
      return "ZipDetector.SIGNATURE";
    }
  };

  private long position;
  /** The last four bytes read, the latest in the lowest byte (so a signature reads little-endian). */
  private int window;
  private long start = -1;
  private boolean endFound;

  private ZipDetector() {
  }

  public static ZipDetector create() {
    return new ZipDetector();
  }

  @Override
  public ZipDetector putBytes(byte[] bytes, int off, int len) {
    for (int i = off; i < off + len; i++) {
      window = (window >>> 8) | ((bytes[i] & 0xff) << 24);
      position++;
      if (position >= 4) {
        if (window == LOCAL_FILE_HEADER && start < 0) {
          start = position - 4;
        } else if (window == END_OF_CENTRAL_DIRECTORY) {
          if (start < 0) {
            start = position - 4;
          }
          endFound = true;
        }
      }
    }
    return this;
  }

  /** The offset the zip archive starts at, or -1 if the bytes hold none. */
  @Override
  public HashCode hash() {
    return HashCode.fromLong(endFound ? start : -1L);
  }

  /**
   * Stores what was detected with the content, so {@link #openOffsetChannel(ResourceByteSource)} need not read it
   * again.
   */
  public void writeSignature(ResourceByteSource content) {
    content.precomputeHash(SIGNATURE, hash());
  }

  /**
   * Opens a channel over the zip archive in the content, starting at its first byte.
   *
   * @throws ZipException if the content holds no zip archive
   */
  public static SeekableByteChannel openOffsetChannel(ResourceByteSource bytes) throws IOException {
    long offset = bytes.hash(SIGNATURE).asLong();
    if (offset < 0) {
      throw new ZipException("no zip archive found");
    }
    return offset == 0 ? bytes.openChannel() : bytes.slice(offset, Long.MAX_VALUE - offset).openChannel();
  }
}
