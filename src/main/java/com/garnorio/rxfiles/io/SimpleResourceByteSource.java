/*
 * Adapts any Guava ByteSource into a ResourceByteSource: streams come straight from the wrapped
 * source, while openChannel works out a seekable channel from the source's type or, failing that,
 * from the type of stream it opens. ResourceByteSource.create builds one only for sources that are
 * not already ResourceByteSource.
 */
package com.garnorio.rxfiles.io;

import com.google.common.base.Preconditions;
import com.google.common.io.ByteSource;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.SeekableByteChannel;

public class SimpleResourceByteSource extends ResourceByteSource {

  private final ByteSource bytes;

  protected SimpleResourceByteSource(ByteSource bytes) {
    this.bytes = Preconditions.checkNotNull(bytes);
  }

  @Override
  public InputStream openStream() throws IOException {
    return bytes.openStream();
  }

  @Override
  public SeekableByteChannel openChannel() throws IOException {

    // peel forwarding layers
    ByteSource bytes = this.bytes;
    // Only one layer is peeled, so a nested forwarding source falls through to the stream checks.
    if (bytes instanceof ForwardingByteSource) {
      bytes = ((ForwardingByteSource)bytes).delegate();
    }

    // check for matching resource type
    if (bytes instanceof ResourceByteSource) {
      return ((ResourceByteSource)bytes).openChannel();
    }
    if (bytes instanceof PathByteSource) {
      return ((PathByteSource)bytes).openChannel();
    }

    // open stream and try to reuse it, if possible
    InputStream stream = openStream();
    // The stream is not closed here, because the returned channel is backed by it.
    if (stream instanceof FileInputStream) {
      return ((FileInputStream)stream).getChannel();
    }
    if (stream instanceof HeapInputStream) {
      return ((HeapInputStream)stream).getChannel();
    }

    // stream is not usable, so close and error
    try {
      // No other stream type yields a channel; the finally closes it while the IOException still
      // propagates.
      throw new IOException("failed to open channel from: " + bytes + "/" + stream);
    } finally {
      stream.close();
    }
  }

}
