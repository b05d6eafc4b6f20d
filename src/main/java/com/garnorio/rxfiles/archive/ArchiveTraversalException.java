/*
 * Checked exception that wraps a failure to open or walk an archive, keeping the archive's URI
 * alongside the cause and embedding it in the message.
 */
package com.garnorio.rxfiles.archive;

import com.google.common.base.Preconditions;

import java.net.URI;

public final class ArchiveTraversalException extends Exception {
  private final URI archiveIdentifier;

  ArchiveTraversalException(URI archiveIdentifier, Throwable cause) {
    super(String.format("Traversal failed for archive: %s", archiveIdentifier), cause);
    this.archiveIdentifier = Preconditions.checkNotNull(archiveIdentifier);
  }

  public URI getArchiveIdentifier() {
    return archiveIdentifier;
  }
}
