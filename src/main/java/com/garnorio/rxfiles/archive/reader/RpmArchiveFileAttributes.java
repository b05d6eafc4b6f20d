package com.garnorio.rxfiles.archive.reader;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.cpio.CpioArchiveEntry;

import java.net.URI;

/**
 * Attributes of an entry of an rpm payload (a cpio archive).
 */
class RpmArchiveFileAttributes extends CpioArchiveFileAttributes {

  RpmArchiveFileAttributes(URI archiveIdentifier, ArchiveEntry entry, Object fileKey) {
    super("rpm", archiveIdentifier, (CpioArchiveEntry) entry, fileKey);
  }
}
