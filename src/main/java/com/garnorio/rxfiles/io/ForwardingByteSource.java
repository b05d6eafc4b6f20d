/*
 * Base class for byte sources that send each overridden call (stream opening, emptiness, size,
 * copying, reading and hashing) to the source a subclass supplies. ByteSource methods not
 * overridden here keep their inherited behaviour.
 */
package com.garnorio.rxfiles.io;

import com.google.common.base.Optional;
import com.google.common.hash.HashCode;
import com.google.common.hash.HashFunction;
import com.google.common.io.ByteSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A {@link ByteSource} that forwards its calls to another byte source.
 */
public abstract class ForwardingByteSource extends ByteSource {

  /**
   * Called on every forwarded call, so a subclass may return a fixed source or choose a new one
   * each time.
   */
  protected abstract ByteSource delegate();

  @Override
  public InputStream openStream() throws IOException {
    return delegate().openStream();
  }

  @Override
  public InputStream openBufferedStream() throws IOException {
    return delegate().openBufferedStream();
  }

  @Override
  public boolean isEmpty() throws IOException {
    return delegate().isEmpty();
  }

  @Override
  public Optional<Long> sizeIfKnown() {
    return delegate().sizeIfKnown();
  }

  @Override
  public long size() throws IOException {
    return delegate().size();
  }

  @Override
  public long copyTo(OutputStream output) throws IOException {
    return delegate().copyTo(output);
  }

  @Override
  public byte[] read() throws IOException {
    return delegate().read();
  }

  @Override
  public HashCode hash(HashFunction hashFunction) throws IOException {
    // Forwarding hash instead of inheriting it means the delegate's own hash method runs.
    return delegate().hash(hashFunction);
  }

  @Override
  public String toString() {
    // Example: a subclass named Sliced over a source S prints "Sliced(" + S + ")".
    return getClass().getSimpleName() + "(" + delegate() + ")";
  }
}
