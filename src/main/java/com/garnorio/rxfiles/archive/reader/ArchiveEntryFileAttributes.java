package com.garnorio.rxfiles.archive.reader;

import java.net.URI;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * The attributes of an archive entry.
 */
public interface ArchiveEntryFileAttributes extends BasicFileAttributes {

  /** The format of the archive, e.g. "zip" or "tar"; it names the scheme of the entry identifiers. */
  String archiverName();

  /** The identifier of the archive holding the entry. */
  URI archiveIdentifier();

  /** The entry name, i.e. its path in the archive. */
  String name();
}
