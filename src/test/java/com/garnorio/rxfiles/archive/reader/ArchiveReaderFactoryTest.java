/*
 * Checks that ArchiveReaderFactory recognises an archive from its bytes rather than its file name
 * and returns a reader over its entries. Each test builds an archive in memory, wraps it as a
 * ResourceByteSource and reads the single entry through first, which also asserts that the archive
 * holds nothing more. Input that is compressed but holds no archive must be rejected with
 * ArchiveException.
 */
package com.garnorio.rxfiles.archive.reader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.garnorio.rxfiles.io.ResourceByteSource;
import com.google.common.io.ByteSource;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArchiveReaderFactoryTest {
    /**
     * Passed as the identifier to every reader; no test checks it.
     */
    private static final URI ID = URI.create("file:/x");
    private final ArchiveReaderFactory factory = new ArchiveReaderFactory(StandardCharsets.UTF_8);

    @TempDir
    Path dir;

    @Test
    void readsAZipThatFollowsOtherDataAsInASelfExtractingArchive() throws Exception {
        // A shell script header is written first and the zip is appended to the same buffer, so
        // the zip data starts after the script bytes. ZipOutputStream counts its offsets from its
        // own first byte, not from the start of the file.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write("#!/bin/sh\nexec unzip \"$0\"\n".getBytes(StandardCharsets.US_ASCII));
        // Closing the zip stream also closes the byte buffer, which has no effect for
        // ByteArrayOutputStream, so its bytes can still be taken afterwards.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("a.txt"));
            zip.write("alpha".getBytes(StandardCharsets.US_ASCII));
        }

        // The file is named .sh, so only its content can mark it as a zip.
        Path file = Files.write(dir.resolve("setup.sh"), bytes.toByteArray());

        try (ArchiveReader<?> reader = factory.createReader(ID, ResourceByteSource.create(file))) {
            assertEquals("zip:a.txt=alpha", first(reader));
        }
    }

    @Test
    void readsACompressedTarAsTarButACompressedTextIsNoArchive() throws Exception {
        byte[] tar = tar("b.txt", "bravo".getBytes(StandardCharsets.US_ASCII));

        try (ArchiveReader<?> reader = factory.createReader(ID, ResourceByteSource.create(ByteSource.wrap(gzip(tar))))) {
            assertEquals("tar:b.txt=bravo", first(reader));
        }
        // Gzip of plain text decompresses fine but contains no archive, so createReader throws
        // instead of returning a reader.
        assertThrows(ArchiveException.class, () -> factory.createReader(ID,
                ResourceByteSource.create(ByteSource.wrap(gzip("just some text".getBytes(StandardCharsets.US_ASCII))))));
    }

    /**
     * Reads one entry, formats it as archiverName:name=content and asserts that a second
     * getNextEntry returns null. For example, the tar test yields tar:b.txt=bravo.
     */
    private static <E extends ArchiveEntry> String first(ArchiveReader<E> reader) throws IOException {
        E entry = reader.getNextEntry();
        ArchiveEntryFileAttributes attributes = reader.getEntryFileAttributes(entry);
        String result;
        try (InputStream in = reader.getInputStream(entry)) {
            result = attributes.archiverName() + ":" + attributes.name() + "=" + new String(ByteStreams.toByteArray(in), StandardCharsets.US_ASCII);
        }
        assertNull(reader.getNextEntry());
        return result;
    }

    private static byte[] tar(String name, byte[] content) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (TarArchiveOutputStream out = new TarArchiveOutputStream(bytes)) {
            TarArchiveEntry entry = new TarArchiveEntry(name);
            // Tar headers record the entry size, so it must be set before putArchiveEntry.
            entry.setSize(content.length);
            out.putArchiveEntry(entry);
            out.write(content);
            out.closeArchiveEntry();
        }
        return bytes.toByteArray();
    }

    /**
     * The gzip trailer is written on close, so the bytes are taken only after the try block.
     */
    private static byte[] gzip(byte[] content) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            out.write(content);
        }
        return bytes.toByteArray();
    }
}
