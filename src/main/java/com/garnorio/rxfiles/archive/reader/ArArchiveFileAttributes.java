/*
 * Gives an ar entry's POSIX owner, group and permissions by passing its numeric user ID, group ID
 * and mode to conversion helpers in the base class. The base class is constructed with the format
 * name "ar" and keeps the archive identifier, the entry and the file key.
 */
package com.garnorio.rxfiles.archive.reader;

import org.apache.commons.compress.archivers.ar.ArArchiveEntry;

import java.net.URI;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipal;
import java.util.Set;

/**
 * Attributes of an ar entry.
 */
class ArArchiveFileAttributes extends AbstractArchiveEntryFileAttributes implements PosixFileAttributes {

  ArArchiveFileAttributes(URI archiveIdentifier, ArArchiveEntry entry, Object fileKey) {
    super("ar", archiveIdentifier, entry, fileKey);
  }

  @Override
  protected ArArchiveEntry entry() {
    // Narrows the base entry to ArArchiveEntry, the type the constructor takes, so the three
    // methods below can read its ar-specific fields.
    return (ArArchiveEntry) super.entry();
  }

  @Override
  public UserPrincipal owner() {
    return toUserPrincipal(entry().getUserId());
  }

  @Override
  public GroupPrincipal group() {
    return toGroupPrincipal(entry().getGroupId());
  }

  @Override
  public Set<PosixFilePermission> permissions() {
    return toPermissionSet(entry().getMode());
  }
}
