/*
 * Exposes a dump entry as POSIX file attributes: whether it is a regular file, its owner and
 * group, and its mode bits, each read from the entry when asked. Owner and group are built from
 * numeric ids alone, with no name passed.
 */
package com.garnorio.rxfiles.archive.reader;

import org.apache.commons.compress.archivers.dump.DumpArchiveEntry;

import java.net.URI;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipal;
import java.util.Set;

/**
 * Attributes of a dump entry.
 */
class DumpArchiveFileAttributes extends AbstractArchiveEntryFileAttributes implements PosixFileAttributes {

  DumpArchiveFileAttributes(URI archiveIdentifier, DumpArchiveEntry entry, Object fileKey) {
    super("dump", archiveIdentifier, entry, fileKey);
  }

  @Override
  protected DumpArchiveEntry entry() {
    // The constructor hands super only a DumpArchiveEntry, so this cast matches the entry passed
    // to it.
    return (DumpArchiveEntry) super.entry();
  }

  @Override
  public boolean isRegularFile() {
    // The entry's isFile answer is taken as the regular-file test.
    return entry().isFile();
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
