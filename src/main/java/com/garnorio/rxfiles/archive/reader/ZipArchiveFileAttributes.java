/*
 * Reports a zip entry as a directory, a Unix symbolic link or a regular file; its other attributes
 * are inherited.
 */
package com.garnorio.rxfiles.archive.reader;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;

import java.net.URI;

/**
 * Attributes of a zip entry.
 */
class ZipArchiveFileAttributes extends AbstractArchiveEntryFileAttributes {

  ZipArchiveFileAttributes(URI archiveIdentifier, ZipArchiveEntry entry, Object fileKey) {
    super("zip", archiveIdentifier, entry, fileKey);
  }

  @Override
  protected ZipArchiveEntry entry() {
    return (ZipArchiveEntry) super.entry();
  }

  @Override
  public boolean isRegularFile() {
    // Any entry that is neither a directory nor a Unix symlink counts as a regular file.
    return !entry().isDirectory() && !isSymbolicLink();
  }

  @Override
  public boolean isSymbolicLink() {
    return entry().isUnixSymlink();
  }
}
