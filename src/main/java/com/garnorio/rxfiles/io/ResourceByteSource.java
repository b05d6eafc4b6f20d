package com.garnorio.rxfiles.io;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.hash.HashCode;
import com.google.common.hash.HashFunction;
import com.google.common.io.ByteSource;
import com.google.common.io.ByteStreams;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Path;
import java.util.concurrent.ExecutionException;

/**
 * A {@code ByteSource} which caches the results of
 * {@link ByteSource#hash(com.google.common.hash.HashFunction)} and can buffer
 * the head of its content.
 */
public abstract class ResourceByteSource extends ByteSource {

  private class SlicedResourceByteSource extends ResourceByteSource {

    private final long offset;
    private final long length;

    private SlicedResourceByteSource(long offset, long length) {
      // Negative bounds are rejected; a length past the end of the parent just yields fewer bytes.
      Preconditions.checkArgument(offset >= 0 && length >= 0);

      this.offset = offset;
      this.length = length;
    }

    @Override
    public SeekableByteChannel openChannel() throws IOException {
      // Each call opens a new parent channel, and the slice owns it.
      return MoreChannels.slice(ResourceByteSource.this.openChannel(), offset, length);
    }

    @Override
    public InputStream openStream() throws IOException {
      return sliceStream(ResourceByteSource.this.openStream());
    }

    @Override
    public InputStream openBufferedStream() throws IOException {
      return sliceStream(ResourceByteSource.this.openBufferedStream());
    }

    private InputStream sliceStream(InputStream in) throws IOException {
      // If skipping fails, the parent stream is closed before the error is rethrown, so no stream
      // leaks.
      if (offset > 0) {
        try {
          ByteStreams.skipFully(in, offset);
        } catch (IOException | RuntimeException e) {
          try {
            throw e;
          } finally {
            in.close();
          }
        }
      }
      return ByteStreams.limit(in, length);
    }

    @Override
    public ResourceByteSource slice(long offset, long length) {
      Preconditions.checkArgument(offset >= 0 && length >= 0);
      // Slices fold into one slice of the parent; for example, offset 10 length 100 sliced at 5
      // with length 200 becomes offset 15 length 95. An offset past this slice's length yields an
      // empty slice.
      return ResourceByteSource.this.slice(this.offset + offset, Math.max(0, Math.min(length, this.length - offset)));
    }

    @Override
    public boolean isEmpty() throws IOException {
      // A zero-length slice is empty without opening the parent.
      return length == 0 || super.isEmpty();
    }
  }

  private static class LimitOutputStream extends FilterOutputStream {

    private int remaining;

    public LimitOutputStream(OutputStream out, int limit) {
      super(out);
      this.remaining = limit;
    }

    @Override
    public void write(int b) throws IOException {
      // Bytes past the limit are dropped without error, so a copy into this stream reads its whole
      // source.
      if (remaining-- > 0) {
        out.write(b);
      }
    }

    @Override
    public void write(byte[] b) throws IOException {
      write(b, 0, b.length);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
      // Writes only the first "remaining" bytes of the block; for example, with 3 remaining, a
      // 10-byte write passes 3 bytes and then drops later writes.
      if (remaining > 0) {
        int l = Math.min(remaining, len);
        out.write(b, off, l);
        remaining -= l;
      }
    }
  }

  /**
   * Returns a {@code ResourceByteSource}. If the source is is already a
   * {@code ResourceByteSource}, it is returned as is.
   */
  public static ResourceByteSource create(ByteSource bytes) {
    // Returning the same instance keeps its hash cache and head buffer shared.
    if (bytes instanceof ResourceByteSource) return (ResourceByteSource)bytes;
    return new SimpleResourceByteSource(bytes);
  }

  public static ResourceByteSource create(Path path) {
    return create(PathByteSource.create(path));
  }

  /**
   * The cache to use for storing hash codes.
   */
  private final LoadingCache<HashFunction, HashCode> hashCache =
      CacheBuilder.newBuilder()
      .build(new CacheLoader<HashFunction, HashCode>() {

        @Override
        public HashCode load(HashFunction hashFunction) throws IOException {
          // Calls ByteSource's own hash, which reads the content, so the cache stores a real
          // computed value and does not call back into itself.
          return ResourceByteSource.super.hash(hashFunction);
        }
      });

  protected ResourceByteSource() {}

  /**
   * Open a seekable channel to the source.
   */
  public abstract SeekableByteChannel openChannel() throws IOException;

  /**
   * @see com.google.common.io.ByteSource#openBufferedStream()
   */
  @Override
  public InputStream openBufferedStream() throws IOException {
    InputStream in = openStream();
    // These stream types are already buffered or in memory, so another buffering layer is skipped.
    if (in instanceof BufferedInputStream || in instanceof HeapInputStream
        || in instanceof ByteArrayInputStream) {
      return in;
    }
    return new BufferedInputStream(in);
  }

  /**
   * Computes and stores the hash code for the source. Utilizes caching in case
   * of multiple calls.
   *
   * <p>
   * Note: after a call to this method subsequent calls with the same hash
   * function always return the previous hash. In other words, once a source is
   * read and hashed, it is permanently treated as immutable by this instance.
   *
   * @param hashFunction
   *          The hash function to use
   * @return The hash code instance.
   * @throws IOException
   * @see com.google.common.io.ByteSource#hash(com.google.common.hash.HashFunction)
   */
  @Override
  public HashCode hash(HashFunction hashFunction) throws IOException {
    try {
      return hashCache.get(hashFunction);
    } catch (ExecutionException e) {
      // IOException and unchecked causes are rethrown unchanged; any other checked cause is
      // wrapped by propagate.
      Throwables.propagateIfPossible(e.getCause(), IOException.class);
      throw Throwables.propagate(e.getCause());
    }
  }

  @Override
  public long size() throws IOException {
    try (SeekableByteChannel channel = openChannel()) {
      return channel.size();
    }
  }

  @Override
  public ResourceByteSource slice(long offset, long length) {
    return new SlicedResourceByteSource(offset, length);
  }

  private HeapOutputStream head;

  public void precomputeHash(HashFunction hashFunction, HashCode hash) {
    // This overrides any cached value; later hash calls with this function return it without
    // reading the content.
    this.hashCache.put(hashFunction, hash);
  }

  /**
   * Returns the existing header stream, if any, otherwise an empty stream.
   */
  public InputStream head() {
    return head != null
        ? head.getInputStream()
            : EMPTY_INPUT_STREAM;
  }

  /**
   * This is a shared stateless instance that is always at end of stream; mark and reset do
   * nothing, since there is no position to restore.
   */
  private static InputStream EMPTY_INPUT_STREAM = new InputStream() {

    @Override
    public int read() {
      // returns -1 for EOF
      return -1;
    }

    @Override
    public int read(byte b[]) {
      // returns -1 for EOF
      return -1;
    }

    @Override
    public int read(byte b[], int off, int len) {
      // returns -1 for EOF
      return -1;
    }

    @Override
    public void mark(int readlimit) {
      /* no--op */
    }

    @Override
    public void reset() throws IOException {
      /* no--op */
    }

    @Override
    public boolean markSupported() {
      return true;
    }
  };

  /**
   * Opens the existing header stream or creates a new one by copying the
   * beginning of the {@link #openStream()} source.
   */
  public InputStream openHead(int capacity) {
    // The head is rebuilt only if there is none yet or the existing one lacks the requested
    // capacity.
    if (head == null || !head.hasCapacity(capacity)) {
      try (final InputStream in = openStream()) {
        ByteStreams.copy(ByteStreams.limit(in, capacity), resetHeadBuffer(capacity));
      } catch (IOException e) {
        // abort
        this.head = null;
        return EMPTY_INPUT_STREAM;
      }

    }
    return head.getInputStream();
  }

  public OutputStream resetHeadBuffer(int capacity) {
    // Reuses the buffer when it is big enough; the LimitOutputStream still caps writes at the
    // requested capacity.
    if (head != null && head.hasCapacity(capacity)) {
      head.reset();
    } else {
      head = new HeapOutputStream(capacity);
    }
    return new LimitOutputStream(head, capacity);
  }
}
