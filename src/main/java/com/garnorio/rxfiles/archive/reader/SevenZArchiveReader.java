/*
 * Reads 7z archives through SevenZFile2 over a seekable channel taken from a ResourceByteSource,
 * rather than through a one-pass stream. getNextEntry advances the file and records the entry as
 * current. getInputStream accepts only that current entry and returns a view whose reads go to the
 * shared SevenZFile2. Opening failures raised inside SevenZFile are reclassified as
 * ArchiveException.
 */
package com.garnorio.rxfiles.archive.reader;

import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import com.garnorio.commoncomp.scanframework.org.apache.commons.compress.archivers.sevenz.SevenZFile2;
import com.garnorio.rxfiles.io.ResourceByteSource;
import com.google.common.base.Equivalence;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.channels.SeekableByteChannel;
import java.util.concurrent.atomic.AtomicReference;

/**
 * {@link ArchiveReader} implementation based on {@link SevenZFile2}.
 *
 */
public class SevenZArchiveReader implements ArchiveReader<SevenZArchiveEntry> {
  /**
   * close only detaches the view, and the SevenZFile2 stays open for later entries; reads after
   * close throw IOException.
   */
  private static class SevenZArchiveEntryInputStream extends InputStream {
    private volatile SevenZFile2 sevenZFile;

    private SevenZArchiveEntryInputStream(SevenZFile2 sevenZFile) {
      this.sevenZFile = Preconditions.checkNotNull(sevenZFile);
    }

    public boolean isOpen() {
      return sevenZFile != null;
    }

    private void ensureOpen() throws IOException {
      if (!isOpen()) {
        throw new IOException("Stream closed");
      }
    }

    @Override
    public void close() {
      sevenZFile = null;
    }

    @Override
    public int read() throws IOException {
      ensureOpen();
      return sevenZFile.read();
    }

    @Override
    public int read(byte[] b) throws IOException {
      ensureOpen();
      return sevenZFile.read(b);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
      ensureOpen();
      return sevenZFile.read(b, off, len);
    }

    @Override
    public String toString() {
      return getClass().getSimpleName() + "{"
          + (sevenZFile != null ? "" : "CLOSED") + "}";
    }
  }

  private final URI archiveIdentifier;
  private final SevenZFile2 sevenZFile;
  private final AtomicReference<SevenZArchiveEntry> currentEntry = new AtomicReference<>();

  private SevenZArchiveReader(URI archiveIdentifier, SevenZFile2 sevenZFile) {
    this.archiveIdentifier = Preconditions.checkNotNull(archiveIdentifier);
    this.sevenZFile = Preconditions.checkNotNull(sevenZFile);
  }

  public static SevenZArchiveReader create(
      URI identifier, ResourceByteSource bytes) throws IOException, ArchiveException {
    // On success the channel is passed to SevenZFile2 and not closed here. It is closed here only
    // when construction fails.
    SeekableByteChannel channel = bytes.openChannel();
    try {
      // The cast selects the overload that takes password bytes, passing none.
      SevenZFile2 sevenZFile = new SevenZFile2(identifier.toString(), channel, (byte[]) null);
      return new SevenZArchiveReader(identifier, sevenZFile);
    } catch (IOException e) {
      try {
        channel.close();
      } catch (IOException closeFailure) {
        // A close failure is attached to the original exception, so the construction error stays
        // the one thrown.
        e.addSuppressed(closeFailure);
      }
      // Only failures raised directly inside SevenZFile become ArchiveException, marking the
      // content as not a readable 7z archive; other IO errors pass through.
      if (isSevenZFileException(e)) {
        throw new ArchiveException(e.getMessage(), e);
      }
      throw e;
    }
  }

  private static boolean isSevenZFileException(Throwable failure) {
    StackTraceElement[] stackTrace = failure.getStackTrace();
    // Only the topmost frame counts. An exception created in a method of SevenZFile itself
    // qualifies, while one thrown from the channel and passing up through SevenZFile does not, and
    // an empty stack trace yields false.
    return stackTrace.length > 0 && stackTrace[0].getClassName().equals(SevenZFile.class.getName());
  }

  @Override
  public SevenZArchiveEntry getNextEntry() throws IOException {
    SevenZArchiveEntry nextEntry = sevenZFile.getNextEntry();
    // After the last entry this stores null, so any earlier entry then fails the check in
    // getInputStream.
    currentEntry.set(nextEntry);
    return nextEntry;
  }

  @Override
  public ArchiveEntryFileAttributes getEntryFileAttributes(SevenZArchiveEntry entry) {
    // Unlike getInputStream, this performs no current-entry check and supplies no file key.
    return new SevenZArchiveFileAttributes(archiveIdentifier, entry, /* fileKey= */ null);
  }

  @Override
  public InputStream getInputStream(SevenZArchiveEntry entry) throws IOException {
    // Identity comparison: only the exact object last returned by getNextEntry is accepted.
    Preconditions.checkState(Equivalence.identity().equivalent(entry, currentEntry.get()),
        "stream advanced past entry: %s", entry.getName());
    return new SevenZArchiveEntryInputStream(sevenZFile);
  }

  @Override
  public void close() throws IOException {
    sevenZFile.close();
  }
}
