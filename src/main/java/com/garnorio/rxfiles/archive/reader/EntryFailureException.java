/*
 * Checked exception describing an unreadable entry, identified by archive URI and entry name. Its
 * failStream returns a stream whose every read throws a fresh ContentsNotAvailableException caused
 * by this exception, so entry streams can report the failure through the normal IOException path.
 */
package com.garnorio.rxfiles.archive.reader;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import javax.annotation.Nullable;

/**
 * An exception thrown to indicate a failure to read a specific entry within an archive.
 *
 */
public final class EntryFailureException extends Exception {
  private static final class ContentsNotAvailableException extends IOException {
    @Override
    public ContentsNotAvailableException initCause(Throwable cause) {
      // The narrowed return type lets read throw the result of initCause inline.
      return (ContentsNotAvailableException) super.initCause(cause);
    }

    @Override
    public String getMessage() {
      // The message reports the deepest cause in the chain, the original failure beneath this
      // exception, while the localized form gives fixed text.
      return "entry cannot be read: " + Throwables.getRootCause(this).getMessage();
    }

    @Override
    public String getLocalizedMessage() {
      return "archive entry contents are not available";
    }
  }

  private final class FailedInputStream extends InputStream {
    @Override
    public int read() throws IOException {
      throw new ContentsNotAvailableException().initCause(EntryFailureException.this);
    }
  }

  private final URI archiveIdentifier;
  @Nullable
  private final String entryName;

  EntryFailureException(URI archiveIdentifier, String entryName, Throwable cause) {
    super(String.format("entry '%s' cannot be read from archive: %s",
        entryName, archiveIdentifier), cause);
    this.archiveIdentifier = Preconditions.checkNotNull(archiveIdentifier);
    this.entryName = entryName;
  }

  InputStream failStream() {
    return new FailedInputStream();
  }

  public URI getArchiveIdentifier() {
    return archiveIdentifier;
  }

  @Nullable
  public String getEntryName() {
    return entryName;
  }
}
