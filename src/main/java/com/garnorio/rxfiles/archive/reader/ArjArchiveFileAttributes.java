/*
 * Adds only the archiver name "arj" to an arj entry's attributes; all other attributes are
 * inherited unchanged.
 */
package com.garnorio.rxfiles.archive.reader;

import org.apache.commons.compress.archivers.arj.ArjArchiveEntry;

import java.net.URI;

/**
 * Attributes of an arj entry.
 */
class ArjArchiveFileAttributes extends AbstractArchiveEntryFileAttributes {

  ArjArchiveFileAttributes(URI archiveIdentifier, ArjArchiveEntry entry, Object fileKey) {
    super("arj", archiveIdentifier, entry, fileKey);
  }
}
