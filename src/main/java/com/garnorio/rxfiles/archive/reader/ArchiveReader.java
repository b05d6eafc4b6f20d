package com.garnorio.rxfiles.archive.reader;

import org.apache.commons.compress.archivers.ArchiveEntry;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the entries of an archive one after another.
 *
 * @param <E> the entry type
 */
public interface ArchiveReader<E extends ArchiveEntry> extends Closeable {

  /**
   * Advances to the next entry; null at the end of the archive.
   */
  E getNextEntry() throws IOException;

  ArchiveEntryFileAttributes getEntryFileAttributes(E entry);

  /**
   * The content of the given entry, which must be the current one.
   */
  InputStream getInputStream(E entry) throws IOException;
}
