/*
 * Base for per-format attribute views of an archive entry, mapping Commons Compress entry data
 * onto BasicFileAttributes-style accessors. Static helpers convert raw uid and gid values, dates
 * and Unix mode bits into NIO principals, FileTime values and permission sets for subclasses.
 * Instance methods read name, size, directory flag and modification time from the wrapped entry,
 * and fill in fixed defaults where no data is read.
 */
package com.garnorio.rxfiles.archive.reader;

import org.apache.commons.compress.archivers.ArchiveEntry;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.primitives.UnsignedInteger;

import java.net.URI;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipal;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

abstract class AbstractArchiveEntryFileAttributes implements ArchiveEntryFileAttributes {
  /**
   * PosixFilePermission declares OWNER_READ first and OTHERS_EXECUTE last. The reversed list
   * therefore puts the permission for mode bit i at index i: index 0 is OTHERS_EXECUTE and index 8
   * is OWNER_READ.
   */
  private static final List<PosixFilePermission> PERMISSIONS = ImmutableList
      .copyOf(Lists.reverse(Arrays.asList(PosixFilePermission.values())));

  public static class ArchiveUserPrincipal extends PosixPrincipal implements UserPrincipal {
    private ArchiveUserPrincipal(int uid, @Nullable String name) {
      super(uid, name);
    }

    @Override
    public String toString() {
      return "uid=" + super.toString();
    }
  }

  public static class ArchiveGroupPrincipal extends PosixPrincipal implements GroupPrincipal {
    protected ArchiveGroupPrincipal(int gid, @Nullable String name) {
      super(gid, name);
    }

    @Override
    public String toString() {
      return "gid=" + super.toString();
    }
  }

  protected static UserPrincipal toUserPrincipal(long uid) {
    return toUserPrincipal(uid, null);
  }

  protected static UserPrincipal toUserPrincipal(long uid, @Nullable String name) {
    // UnsignedInteger.valueOf rejects values outside 0 to 4294967295 with
    // IllegalArgumentException. Accepted values of 2^31 and above wrap into negative ints, e.g.
    // uid 4294967294 becomes -2.
    return new ArchiveUserPrincipal(UnsignedInteger.valueOf(uid).intValue(), name);
  }

  protected static GroupPrincipal toGroupPrincipal(long gid) {
    return toGroupPrincipal(gid, null);
  }

  protected static GroupPrincipal toGroupPrincipal(long gid, @Nullable String name) {
    return new ArchiveGroupPrincipal(UnsignedInteger.valueOf(gid).intValue(), name);
  }

  protected static FileTime toFileTime(@Nullable Date date) {
    // A missing date and a date at or before the epoch both become the epoch, so callers never
    // receive null.
    if (date != null && date.getTime() > 0L) {
      return FileTime.fromMillis(date.getTime());
    } else {
      return FileTime.fromMillis(0L);
    }
  }

  protected static Set<PosixFilePermission> toPermissionSet(int mode) {
    EnumSet<PosixFilePermission> result = EnumSet.noneOf(PosixFilePermission.class);
    for (int i = 0; i < PERMISSIONS.size(); i++) {
      // Only the low nine bits are examined, so file-type bits and setuid, setgid and sticky bits
      // are dropped. Mode 0644 yields OWNER_READ, OWNER_WRITE, GROUP_READ and OTHERS_READ.
      if ((mode & (1 << i)) != 0) {
        result.add(PERMISSIONS.get(i));
      }
    }
    return result;
  }

  private final String archiverName;
  private final URI archiveIdentifier;
  private final ArchiveEntry entry;
  @Nullable
  private final Object fileKey;

  AbstractArchiveEntryFileAttributes(String archiverName, URI archiveIdentifier, ArchiveEntry entry,
      @Nullable Object fileKey) {
    this.archiverName = Preconditions.checkNotNull(archiverName);
    this.archiveIdentifier = Preconditions.checkNotNull(archiveIdentifier);
    this.entry = Preconditions.checkNotNull(entry);
    this.fileKey = fileKey;
  }

  protected ArchiveEntry entry() {
    return entry;
  }

  @Nullable
  @Override
  public final Object fileKey() {
    return fileKey;
  }

  @Override
  public final String archiverName() {
    return archiverName;
  }

  @Override
  public final URI archiveIdentifier() {
    return archiveIdentifier;
  }

  @Override
  public String name() {
    return entry().getName();
  }

  @Override
  public long size() {
    return entry().getSize();
  }

  @Override
  public boolean isDirectory() {
    return entry().isDirectory();
  }

  @Override
  public FileTime lastModifiedTime() {
    return toFileTime(entry().getLastModifiedDate());
  }

  @Override
  public FileTime lastAccessTime() {
    // No access time is read from the entry, so this and creationTime report the epoch.
    return FileTime.fromMillis(0);
  }

  @Override
  public FileTime creationTime() {
    return FileTime.fromMillis(0);
  }

  @Override
  public boolean isRegularFile() {
    // Any non-directory counts as a regular file, so with these defaults isOther is false for
    // every entry unless a subclass overrides the checks.
    return !entry().isDirectory();
  }

  @Override
  public boolean isSymbolicLink() {
    return false;
  }

  @Override
  public boolean isOther() {
    return !isRegularFile() && !isDirectory() && !isSymbolicLink();
  }
}
