/*
 * Serves a file's bytes as a Guava ByteSource by handing each operation to java.nio Files on the
 * held path. The stream, channel, size and whole-file read methods each call checkNotDirectory
 * first, so a directory path fails with FileNotFoundException before Files is reached.
 */
package com.garnorio.rxfiles.io;

import com.google.common.base.Preconditions;
import com.google.common.io.ByteSource;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * A path-based {@code ByteSource} implementation using {@link Files}
 * operations.
 */
public final class PathByteSource extends ByteSource {

  /**
   * The declared type is ByteSource, so callers that need openChannel must cast.
   */
  public static ByteSource create(Path path) {
    return new PathByteSource(path);
  }

  private final Path path;

  private PathByteSource(Path path) {
    this.path = Preconditions.checkNotNull(path);
  }

  @Override
  public String toString() {
    return "PathByteSource(" + path + ")";
  }

  @Override
  public InputStream openStream() throws IOException {
    checkNotDirectory();
    return Files.newInputStream(path);
  }

  /**
   * Not part of ByteSource; SimpleResourceByteSource.openChannel calls this directly when it wraps
   * a PathByteSource.
   */
  public SeekableByteChannel openChannel() throws IOException {
    checkNotDirectory();
    return Files.newByteChannel(path);
  }

  @Override
  public long size() throws IOException {
    checkNotDirectory();
    return Files.size(path);
  }

  @Override
  public byte[] read() throws IOException {
    checkNotDirectory();
    return Files.readAllBytes(path);
  }

  private void checkNotDirectory() throws IOException {
    if (Files.isDirectory(path)) {
      throw new FileNotFoundException(path.toString() + " (Is a directory)");
    }
  }
}
