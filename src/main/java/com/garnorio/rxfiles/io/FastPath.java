/*
 * Wraps a real path and caches the attribute objects read through readAttributes, keyed by
 * attribute type and link options, so repeated reads of the same kind are answered from memory.
 * asFastPath returns an existing wrapper as it is, so its cache stays shared. Query methods
 * forward to the wrapped path, and methods that take another path first unwrap a FastPath
 * argument, because the real path's implementation expects its own path type. isSame compares file
 * keys from the cache and falls back to Files.isSameFile.
 */
package com.garnorio.rxfiles.io;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

/**
 * A {@link Path} that remembers the file attributes it has read, so a walk and the scan that follows read them
 * once. Operations that derive other paths return plain paths of the real file system; file system providers need
 * {@link #getRealPath()}.
 */
public final class FastPath implements Path {
  /**
   * Applies asFastPath as a shared function, so paths that are already FastPaths pass through
   * unchanged.
   */
  private static final Function<Path, FastPath> TO_FAST_PATH = new Function<Path, FastPath>() {
    @Override
    public FastPath apply(Path path) {
      return asFastPath(path);
    }
  };

  private final Path path;
  /**
   * Keys join the attribute type name and the link options; values are the attribute objects
   * exactly as read.
   */
  private final Map<String, BasicFileAttributes> attributes = new ConcurrentHashMap<>();

  private FastPath(Path path) {
    this.path = Preconditions.checkNotNull(path);
  }

  public static FastPath asFastPath(Path path) {
    return path instanceof FastPath ? (FastPath) path : new FastPath(path);
  }

  public static Function<Path, FastPath> toFastPath() {
    return TO_FAST_PATH;
  }

  public Path getRealPath() {
    return path;
  }

  /**
   * Reads (once per attribute type and link options) the attributes of the file.
   */
  public <A extends BasicFileAttributes> A readAttributes(Class<A> type, LinkOption... options) throws IOException {
    // Example: BasicFileAttributes with no options gives the key
    // "java.nio.file.attribute.BasicFileAttributes[]", and with NOFOLLOW_LINKS it gives
    // "java.nio.file.attribute.BasicFileAttributes[NOFOLLOW_LINKS]", so the two results are cached
    // apart.
    String key = type.getName() + Arrays.toString(options);
    BasicFileAttributes result = attributes.get(key);
    // Two threads may both miss and both read the file; the map keeps the later result. Cached
    // entries are never refreshed, so changes to the file after the first read stay unseen.
    if (result == null) {
      result = Files.readAttributes(path, type, options);
      attributes.put(key, result);
    }
    // Whatever is stored under this key was read with this same type, so the cast holds.
    return type.cast(result);
  }

  /**
   * True if both paths denote the same file: the same file key, or the same real path where there is no key.
   */
  public boolean isSame(FastPath other) {
    try {
      Object key = readAttributes(BasicFileAttributes.class).fileKey();
      Object otherKey = other.readAttributes(BasicFileAttributes.class).fileKey();
      // Without a file key, Files.isSameFile decides, and it may access the file system.
      return key != null ? key.equals(otherKey) : Files.isSameFile(path, other.path);
    } catch (IOException e) {
      // A read failure on either path counts as different files.
      return false;
    }
  }

  @Override
  public FileSystem getFileSystem() {
    return path.getFileSystem();
  }

  @Override
  public boolean isAbsolute() {
    return path.isAbsolute();
  }

  @Override
  @Nullable
  public Path getRoot() {
    return path.getRoot();
  }

  @Override
  @Nullable
  public Path getFileName() {
    return path.getFileName();
  }

  @Override
  @Nullable
  public Path getParent() {
    return path.getParent();
  }

  @Override
  public int getNameCount() {
    return path.getNameCount();
  }

  @Override
  public Path getName(int index) {
    return path.getName(index);
  }

  @Override
  public Path subpath(int beginIndex, int endIndex) {
    return path.subpath(beginIndex, endIndex);
  }

  @Override
  public boolean startsWith(Path other) {
    return path.startsWith(unwrap(other));
  }

  @Override
  public boolean endsWith(Path other) {
    return path.endsWith(unwrap(other));
  }

  /**
   * Derived paths like this one are plain paths without the attribute cache.
   */
  @Override
  public Path normalize() {
    return path.normalize();
  }

  @Override
  public Path resolve(Path other) {
    return path.resolve(unwrap(other));
  }

  @Override
  public Path relativize(Path other) {
    return path.relativize(unwrap(other));
  }

  @Override
  public URI toUri() {
    return path.toUri();
  }

  @Override
  public Path toAbsolutePath() {
    return path.toAbsolutePath();
  }

  @Override
  public Path toRealPath(LinkOption... options) throws IOException {
    return path.toRealPath(options);
  }

  @Override
  public File toFile() {
    return path.toFile();
  }

  @Override
  public WatchKey register(WatchService watcher, WatchEvent.Kind<?>[] events, WatchEvent.Modifier... modifiers)
      throws IOException {
    return path.register(watcher, events, modifiers);
  }

  @Override
  public int compareTo(Path other) {
    return path.compareTo(unwrap(other));
  }

  @Override
  public boolean equals(Object obj) {
    // A FastPath equals only another FastPath over an equal path, never the plain path it wraps.
    return obj instanceof FastPath && path.equals(((FastPath) obj).path);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(path);
  }

  @Override
  public String toString() {
    return path.toString();
  }

  /**
   * Returns the real path under a FastPath and leaves other paths as they are.
   */
  private static Path unwrap(Path other) {
    return other instanceof FastPath ? ((FastPath) other).path : other;
  }
}
