/*
 * Exposes a cpio entry's file type, owner, group and permission bits as POSIX file attributes,
 * reading each value from the entry on every call. A second constructor takes the archiver name,
 * so another format can reuse these attributes under its own name, as the rpm attributes do.
 */
package com.garnorio.rxfiles.archive.reader;

import org.apache.commons.compress.archivers.cpio.CpioArchiveEntry;

import java.net.URI;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipal;
import java.util.Set;

/**
 * Attributes of a cpio entry.
 */
class CpioArchiveFileAttributes extends AbstractArchiveEntryFileAttributes implements PosixFileAttributes {

  CpioArchiveFileAttributes(URI archiveIdentifier, CpioArchiveEntry entry, Object fileKey) {
    this("cpio", archiveIdentifier, entry, fileKey);
  }

  /**
   * Lets a format whose payload is cpio, such as rpm, report its own archiver name.
   */
  CpioArchiveFileAttributes(String archiverName, URI archiveIdentifier, CpioArchiveEntry entry, Object fileKey) {
    super(archiverName, archiveIdentifier, entry, fileKey);
  }

  @Override
  protected CpioArchiveEntry entry() {
    return (CpioArchiveEntry) super.entry();
  }

  @Override
  public boolean isRegularFile() {
    return entry().isRegularFile();
  }

  @Override
  public boolean isSymbolicLink() {
    return entry().isSymbolicLink();
  }

  @Override
  public UserPrincipal owner() {
    return toUserPrincipal(entry().getUID());
  }

  @Override
  public GroupPrincipal group() {
    return toGroupPrincipal(entry().getGID());
  }

  @Override
  public Set<PosixFilePermission> permissions() {
    // The entry's mode is a long; the narrowing cast keeps its low 32 bits, which hold the
    // permission bits.
    return toPermissionSet((int) entry().getMode());
  }
}
