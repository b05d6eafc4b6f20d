/*
 * Exposes a tar entry as POSIX file attributes (file type, owner, group, mode) and also reports
 * whether the entry is a pax global extended header. Each value is read from the entry on every
 * call.
 */
package com.garnorio.rxfiles.archive.reader;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;

import java.net.URI;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipal;
import java.util.Set;

/**
 * Attributes of a tar entry.
 */
public class TarArchiveFileAttribtues extends AbstractArchiveEntryFileAttributes implements PosixFileAttributes {

  TarArchiveFileAttribtues(URI archiveIdentifier, TarArchiveEntry entry, Object fileKey) {
    super("tar", archiveIdentifier, entry, fileKey);
  }

  @Override
  protected TarArchiveEntry entry() {
    return (TarArchiveEntry) super.entry();
  }

  /** True for a pax global extended header, which describes the archive rather than a file. */
  public boolean isGlobalPaxHeader() {
    // Such a header is still returned as an entry, so this flag is the only way to tell it apart
    // from a file.
    return entry().isGlobalPaxHeader();
  }

  @Override
  public boolean isRegularFile() {
    return entry().isFile();
  }

  @Override
  public boolean isSymbolicLink() {
    return entry().isSymbolicLink();
  }

  @Override
  public UserPrincipal owner() {
    // The long ids keep values beyond the int range, and the user name recorded in the entry is
    // passed along with the id.
    return toUserPrincipal(entry().getLongUserId(), entry().getUserName());
  }

  @Override
  public GroupPrincipal group() {
    // The group is built the same way: the long id plus the recorded group name.
    return toGroupPrincipal(entry().getLongGroupId(), entry().getGroupName());
  }

  @Override
  public Set<PosixFilePermission> permissions() {
    return toPermissionSet(entry().getMode());
  }
}
