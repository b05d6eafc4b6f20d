package com.garnorio.rxfiles.io;

import java.io.ByteArrayOutputStream;

/**
 * An in-memory output stream whose content can be read back through {@link HeapInputStream}s without copying.
 */
public class HeapOutputStream extends ByteArrayOutputStream {

  public HeapOutputStream() {
    super();
  }

  public HeapOutputStream(int size) {
    super(size);
  }

  /**
   * True if the buffer can hold the given number of bytes without growing.
   */
  public synchronized boolean hasCapacity(int capacity) {
    return buf.length >= capacity;
  }

  /**
   * A stream over the bytes written so far; it shares the buffer, so it sees later writes only up to the current
   * size.
   */
  public synchronized HeapInputStream getInputStream() {
    return new HeapInputStream(buf, 0, count);
  }
}
