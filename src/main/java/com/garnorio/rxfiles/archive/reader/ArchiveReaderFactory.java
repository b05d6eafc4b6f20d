package com.garnorio.rxfiles.archive.reader;

import com.garnorio.rxfiles.archivers.rpm.RpmArchiveInputStream;
import com.garnorio.rxfiles.io.ResourceByteSource;
import com.google.common.base.Preconditions;
import com.google.common.io.ByteStreams;
import com.google.common.io.Closeables;

import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.StreamingNotSupportedException;
import org.apache.commons.compress.compressors.CompressorException;
import org.apache.commons.compress.compressors.CompressorStreamFactory;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.Charset;

/**
 * Recognizes the format of an archive and creates the reader for it: zip (also with data in front, as in
 * self-extracting archives) and 7z are read from a channel; tar, ar, arj, cpio, dump and rpm from a stream, also
 * when compressed with gzip, bzip2, xz, lzma, zstd or another format commons-compress detects.
 */
public class ArchiveReaderFactory {
  private static final int SIGNATURE_LENGTH = 12;

  private final Charset encoding;

  public ArchiveReaderFactory(Charset encoding) {
    this.encoding = Preconditions.checkNotNull(encoding);
  }

  /**
   * @throws ArchiveException if the bytes hold no archive this factory can read
   * @throws CompressorException if the bytes are compressed but cannot be decompressed
   * @throws UnreadableArchiveException if the bytes hold an archive that cannot be read from a stream
   */
  public ArchiveReader<?> createReader(URI identifier, ResourceByteSource bytes)
      throws IOException, CompressorException, ArchiveException, UnreadableArchiveException {
    String archiverName;
    try (InputStream in = bytes.openBufferedStream()) {
      archiverName = detectArchiver(in);
    }
    if (archiverName != null) {
      switch (archiverName) {
        case ArchiveStreamFactory.ZIP:
        case ArchiveStreamFactory.JAR:
          return ZipArchiveReader.create(identifier, bytes, encoding.name());
        case ArchiveStreamFactory.SEVEN_Z:
          return SevenZArchiveReader.create(identifier, bytes);
        default:
          InputStream in = bytes.openBufferedStream();
          try {
            return ArchiveInputStreamReader.create(archiverName, identifier, in, encoding.name());
          } catch (Throwable e) {
            Closeables.closeQuietly(in);
            throw e;
          }
      }
    }

    String compressorName = detectCompressor(bytes);
    if (compressorName != null) {
      return createCompressedReader(identifier, compressorName, bytes);
    }

    // No archive at the start: a zip archive may still follow other data.
    return ZipArchiveReader.create(identifier, bytes, encoding.name());
  }

  private ArchiveReader<?> createCompressedReader(URI identifier, String compressorName, ResourceByteSource bytes)
      throws IOException, CompressorException, ArchiveException, UnreadableArchiveException {
    InputStream raw = bytes.openBufferedStream();
    InputStream in;
    try {
      in = new BufferedInputStream(new CompressorStreamFactory().createCompressorInputStream(compressorName, raw));
    } catch (Throwable e) {
      Closeables.closeQuietly(raw);
      throw e;
    }
    try {
      String archiverName = detectArchiver(in);
      if (archiverName == null) {
        throw new ArchiveException("compressed content is not an archive: " + compressorName);
      }
      return ArchiveInputStreamReader.create(archiverName, identifier, in, encoding.name());
    } catch (StreamingNotSupportedException e) {
      Closeables.closeQuietly(in);
      throw new UnreadableArchiveException("cannot read a compressed " + e.getFormat() + " archive", e);
    } catch (IOException | ArchiveException | RuntimeException e) {
      Closeables.closeQuietly(in);
      throw e;
    }
  }

  /**
   * The archive format the stream starts with, or null; the stream (which must support mark) is left at its start.
   */
  private static String detectArchiver(InputStream in) throws IOException {
    try {
      in.mark(SIGNATURE_LENGTH);
      byte[] signature = new byte[SIGNATURE_LENGTH];
      int length = ByteStreams.read(in, signature, 0, signature.length);
      in.reset();
      if (RpmArchiveInputStream.matches(signature, length)) {
        return "rpm";
      }
      return ArchiveStreamFactory.detect(in);
    } catch (ArchiveException e) {
      return null;
    }
  }

  private static String detectCompressor(ResourceByteSource bytes) throws IOException {
    try (InputStream in = bytes.openBufferedStream()) {
      return CompressorStreamFactory.detect(in);
    } catch (CompressorException e) {
      return null;
    }
  }
}
