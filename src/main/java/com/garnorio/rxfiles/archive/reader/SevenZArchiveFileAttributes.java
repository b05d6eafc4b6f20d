package com.garnorio.rxfiles.archive.reader;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;

import java.net.URI;
import java.nio.file.attribute.FileTime;

/**
 * Attributes of a 7z entry.
 */
class SevenZArchiveFileAttributes extends AbstractArchiveEntryFileAttributes {

  SevenZArchiveFileAttributes(URI archiveIdentifier, SevenZArchiveEntry entry, Object fileKey) {
    super("7z", archiveIdentifier, entry, fileKey);
  }

  @Override
  protected SevenZArchiveEntry entry() {
    return (SevenZArchiveEntry) super.entry();
  }

  @Override
  public FileTime lastModifiedTime() {
    // A 7z entry need not record a time; asking for a missing one throws.
    return toFileTime(entry().getHasLastModifiedDate() ? entry().getLastModifiedDate() : null);
  }
}
