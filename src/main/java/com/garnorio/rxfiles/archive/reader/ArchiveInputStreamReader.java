/*
 * Reads stream-based archive formats through Commons Compress, and RPM through a dedicated stream,
 * handing out entries one at a time. The reader tracks the current entry together with a counter
 * that advances on every getNextEntry. getEntryFileAttributes and getInputStream accept only that
 * current entry, and the counter becomes the entry's file key. Entry contents come through a
 * wrapper over the shared archive stream whose close only detaches it. Read failures surface as
 * IOExceptions caused by an EntryFailureException naming the archive and entry.
 */
package com.garnorio.rxfiles.archive.reader;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.ar.ArArchiveEntry;
import org.apache.commons.compress.archivers.arj.ArjArchiveEntry;
import org.apache.commons.compress.archivers.cpio.CpioArchiveEntry;
import org.apache.commons.compress.archivers.dump.DumpArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import com.garnorio.rxfiles.archivers.rpm.RpmArchiveInputStream;
import com.google.common.base.Equivalence;
import com.google.common.base.Preconditions;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.concurrent.atomic.AtomicStampedReference;

import javax.annotation.Nullable;

/**
 * {@link ArchiveReader} implementation based on {@link ArchiveInputStream}.
 *
 */
public class ArchiveInputStreamReader implements ArchiveReader<ArchiveEntry> {
  /**
   * Fallback attributes for entry types without a dedicated class, using only the base-class
   * accessors.
   */
  private static final class GenericArchiveEntryFileAttributes
      extends AbstractArchiveEntryFileAttributes {
    public GenericArchiveEntryFileAttributes(
        String archiverName, URI archiveIdentifier, ArchiveEntry entry, Object fileKey) {
      super(archiverName, archiveIdentifier, entry, fileKey);
    }
  }

  /**
   * Every entry's contents are read from the same underlying archive stream, so this wrapper never
   * closes that stream.
   */
  private static final class ArchiveEntryInputStream extends FilterInputStream {
    private final URI archiveIdentifier;
    private final ArchiveEntry entry;

    private ArchiveEntryInputStream(ArchiveInputStream in, URI archiveIdentifier,
        ArchiveEntry entry) {
      super(Preconditions.checkNotNull(in));
      this.archiveIdentifier = Preconditions.checkNotNull(archiveIdentifier);
      this.entry = Preconditions.checkNotNull(entry);
    }

    public boolean isOpen() {
      return in != null;
    }

    private InputStream ensureOpen() throws IOException {
      if (!isOpen()) {
        throw new IOException("Stream closed");
      } else {
        return in;
      }
    }

    /**
     * Wraps the failure in an EntryFailureException and returns a stream whose read throws, so the
     * caller receives an IOException tied to this archive and entry. The closed-stream error from
     * ensureOpen takes the same path.
     */
    private InputStream failStream(IOException e) {
      return new EntryFailureException(archiveIdentifier, entry.getName(), e).failStream();
    }

    /**
     * Only drops the reference: the shared archive stream stays open for later entries, and every
     * later call sees isOpen as false.
     */
    @Override
    public void close() throws IOException {
      in = null;
    }

    @Override
    public int read() throws IOException {
      try {
        return ensureOpen().read();
      } catch (IOException e) {
        return failStream(e).read();
      }
    }

    @Override
    public int read(byte[] b) throws IOException {
      try {
        // Routed to the three-argument read of the wrapped stream.
        return ensureOpen().read(b, 0, b.length);
      } catch (IOException e) {
        return failStream(e).read(b);
      }
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
      try {
        return ensureOpen().read(b, off, len);
      } catch (IOException e) {
        return failStream(e).read(b, off, len);
      }
    }

    @Override
    public long skip(long n) throws IOException {
      try {
        return ensureOpen().skip(n);
      } catch (IOException e) {
        // For a positive n, the failing stream's default skip reads in order to discard, and so
        // throws.
        return failStream(e).skip(n);
      }
    }

    @Override
    public int available() throws IOException {
      try {
        return ensureOpen().available();
      } catch (IOException e) {
        // The failed stream only raises its error on read, so read from it to rethrow.
        failStream(e).read();
        return 0;
      }
    }

    // Ignore mark calls when not open
    @Override
    public void mark(int readlimit) {
      if (isOpen()) {
        super.mark(readlimit);
      }
    }

    // Ignore reset calls when not open
    @Override
    public void reset() throws IOException {
      if (isOpen()) {
        super.reset();
      }
    }

    @Override
    public boolean markSupported() {
      // Reports no mark support once closed, matching mark and reset becoming no-ops.
      return isOpen() && super.markSupported();
    }

    @Override
    public String toString() {
      return getClass().getSimpleName() + "{"
          + (in != null ? in.getClass().getName() : "CLOSED") + "}";
    }
  }

  private final URI archiveIdentifier;
  private final String archiverName;
  private final ArchiveInputStream archiveInputStream;
  /**
   * Reference and stamp form one value that is updated atomically. The stamp starts at -1, the
   * first getNextEntry makes it 0, the second 1, and so on, giving each position a distinct file
   * key.
   */
  private final AtomicStampedReference<ArchiveEntry> currentEntry =
      new AtomicStampedReference<>(null, -1);

  private ArchiveInputStreamReader(
      URI archiveIdentifier, String archiverName, ArchiveInputStream archiveInputStream) {
    this.archiveIdentifier = Preconditions.checkNotNull(archiveIdentifier);
    this.archiverName = Preconditions.checkNotNull(archiverName);
    this.archiveInputStream = Preconditions.checkNotNull(archiveInputStream);
  }

  public static ArchiveInputStreamReader create(
      String archiverName, URI archiveIdentifier, InputStream in, @Nullable String encoding)
      throws IOException, ArchiveException {
    final ArchiveInputStream archiveInputStream;
    // RPM is matched by name, case-insensitively, and bypasses ArchiveStreamFactory. Every other
    // name goes to the factory, which throws ArchiveException for names it does not know.
    if (archiverName.equalsIgnoreCase("rpm")) {
      archiveInputStream = new RpmArchiveInputStream(in, encoding);
    } else {
      archiveInputStream = new ArchiveStreamFactory(encoding)
          .createArchiveInputStream(archiverName, in);
    }

    ArchiveEncoding.lenientEntryNameDecoding(archiveInputStream);

    return new ArchiveInputStreamReader(archiveIdentifier, archiverName, archiveInputStream);
  }

  @Override
  public ArchiveEntry getNextEntry() throws IOException {
    ArchiveEntry nextEntry = archiveInputStream.getNextEntry();
    int[] stampHolder = new int[1];
    ArchiveEntry lastEntry = currentEntry.get(stampHolder);
    // The entry is fetched first and then published with the stamp incremented from whatever was
    // last seen. If another thread changed the pair in between, the loop rereads and retries, so
    // each call raises the stamp by exactly one.
    while (!currentEntry.compareAndSet(
        lastEntry, nextEntry, stampHolder[0], stampHolder[0] + 1)) {
      // Check to see if it was another thread that changed the entry
      lastEntry = currentEntry.get(stampHolder);
    }
    return nextEntry;
  }

  private Object checkCurrentEntry(ArchiveEntry entry) {
    int[] stampHolder = new int[1];
    // The comparison uses identity rather than equals, so only the exact object last returned by
    // getNextEntry passes. The stamp read in the same snapshot becomes the file key, boxed as an
    // Integer.
    Preconditions.checkState(Equivalence.identity().equivalent(
        entry, currentEntry.get(stampHolder)),
        "stream advanced past entry: %s", entry.getName());
    return stampHolder[0];
  }

  @Override
  public ArchiveEntryFileAttributes getEntryFileAttributes(ArchiveEntry entry) {
    Object fileKey = checkCurrentEntry(entry);
    // The stream type is tested before the entry types, so RPM archives get
    // RpmArchiveFileAttributes whatever class their entries have.
    if (archiveInputStream instanceof RpmArchiveInputStream) {
      return new RpmArchiveFileAttributes(
          archiveIdentifier, entry, fileKey);
    } else if (entry instanceof ArArchiveEntry) {
      return new ArArchiveFileAttributes(
          archiveIdentifier, (ArArchiveEntry) entry, fileKey);
    } else if (entry instanceof ArjArchiveEntry) {
      return new ArjArchiveFileAttributes(
          archiveIdentifier, (ArjArchiveEntry) entry, fileKey);
    } else if (entry instanceof TarArchiveEntry) {
      return new TarArchiveFileAttribtues(
          archiveIdentifier, (TarArchiveEntry) entry, fileKey);
    } else if (entry instanceof CpioArchiveEntry) {
      return new CpioArchiveFileAttributes(
          archiveIdentifier, (CpioArchiveEntry) entry, fileKey);
    } else if (entry instanceof DumpArchiveEntry) {
      return new DumpArchiveFileAttributes(
          archiveIdentifier, (DumpArchiveEntry) entry, fileKey);
    } else {
      return new GenericArchiveEntryFileAttributes(
          archiverName, archiveIdentifier, entry, fileKey);
    }
  }

  @Override
  public InputStream getInputStream(ArchiveEntry entry) throws IOException {
    checkCurrentEntry(entry);
    return new ArchiveEntryInputStream(archiveInputStream, archiveIdentifier, entry);
  }

  @Override
  public void close() throws IOException {
    // Clearing the current entry makes later attribute or stream requests for any previously
    // returned entry fail the current-entry check.
    currentEntry.set(null, -1);
    archiveInputStream.close();
  }
}
