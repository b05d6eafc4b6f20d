package com.garnorio.nio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnorio.scan.core.nio.file.MoreFileSystems;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArchiveFileSystemsTest {

    private static final String BIG = "0123456789abcdef\n".repeat(4096);

    @TempDir
    Path dir;

    private Path tar;
    private Path zip;

    @BeforeEach
    void writeArchives() throws IOException {
        tar = dir.resolve("demo.tar.gz");
        try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(tar))) {
            putTar(out, "hello.txt", "hello tar\n");
            putTar(out, "sub/big.txt", BIG);
            out.write(new byte[1024]);
        }
        zip = dir.resolve("demo.zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            putZip(out, "hello.txt", "hello zip\n");
            putZip(out, "sub/big.txt", BIG);
        }
    }

    @Test
    void opensTarAndZipThroughTheRegisteredProviders() throws IOException {
        Map<String, String> expected = new LinkedHashMap<>();
        expected.put("/", null);
        expected.put("/hello.txt", "hello tar\n");
        expected.put("/sub/", null);
        expected.put("/sub/big.txt", BIG);
        assertEquals(expected, read(URI.create("tar:" + tar.toUri())));
        expected.put("/hello.txt", "hello zip\n");
        assertEquals(expected, read(URI.create("zip:" + zip.toUri())));

        try (FileSystem fs = FileSystems.newFileSystem(URI.create("zip:" + zip.toUri()), Map.of())) {
            Path big = fs.getPath("/sub/big.txt");
            assertEquals(big, fs.provider().getPath(big.toUri()));
            assertArrayEquals(BIG.substring(BIG.length() - 3).getBytes(StandardCharsets.UTF_8), readTail(big, 3));
            assertThrows(NoSuchFileException.class, () -> Files.readAllBytes(fs.getPath("/sub/none.txt")));
        }
    }

    @Test
    void listsOnlyTheEntriesUnderTheDirectory() throws IOException {
        Path names = dir.resolve("names.tar");
        try (OutputStream out = Files.newOutputStream(names)) {
            putTar(out, "a/x.txt", "x\n");
            putTar(out, "ab/y.txt", "y\n");
            out.write(new byte[1024]);
        }
        List<String> listed = new ArrayList<>();
        try (FileSystem fs = FileSystems.newFileSystem(URI.create("tar:" + names.toUri()), Map.of());
                DirectoryStream<Path> children = Files.newDirectoryStream(fs.getPath("/a"))) {
            children.forEach(child -> listed.add(child.toString()));
        }
        assertEquals(List.of("/a/x.txt"), listed);
    }

    @Test
    void picksTheProviderByContentAndIsOpenUntilClosed() throws IOException {
        for (Path archive : List.of(zip, tar)) {
            FileSystem fs = MoreFileSystems.newFileSystem(archive, Map.of());
            assertEquals(archive == zip ? "zip" : "tar", fs.provider().getScheme());
            assertTrue(fs.isOpen());
            fs.close();
            assertFalse(fs.isOpen());
        }
    }

    @Test
    void missingArchiveGivesNoSuchFile() {
        Path missing = dir.resolve("missing.tar");
        NoSuchFileException tarError = assertThrows(NoSuchFileException.class,
                () -> FileSystems.newFileSystem(URI.create("tar:" + missing.toUri()), Map.of()));
        assertEquals(missing.toString(), tarError.getFile());
        assertThrows(NoSuchFileException.class, () -> FileSystems.newFileSystem(URI.create("zip:" + missing.toUri()), Map.of()));
    }

    /** Every entry, directories mapped to null, files to their contents. */
    private static Map<String, String> read(URI uri) throws IOException {
        Map<String, String> entries = new LinkedHashMap<>();
        try (FileSystem fs = FileSystems.newFileSystem(uri, Map.of());
                Stream<Path> walk = Files.walk(fs.getPath("/"))) {
            assertEquals(uri.getScheme(), fs.provider().getScheme());
            for (Path path : (Iterable<Path>) walk::iterator) {
                entries.put(path.toString(), Files.isDirectory(path) ? null : new String(Files.readAllBytes(path), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }

    private static byte[] readTail(Path path, int length) throws IOException {
        try (SeekableByteChannel channel = Files.newByteChannel(path)) {
            ByteBuffer buffer = ByteBuffer.allocate(length);
            channel.position(channel.size() - length);
            while (buffer.hasRemaining() && channel.read(buffer) >= 0) {
                // fill the buffer
            }
            return buffer.array();
        }
    }

    /** Writes one ustar header block and the entry's data, padded to whole blocks. */
    private static void putTar(OutputStream out, String name, String text) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        byte[] header = new byte[512];
        put(header, 0, name);
        put(header, 100, "0000644");
        put(header, 124, String.format("%011o", data.length));
        put(header, 136, String.format("%011o", 0));
        put(header, 148, "        ");
        put(header, 156, "0");
        put(header, 257, "ustar\u000000");
        int sum = 0;
        for (byte b : header) {
            sum += b & 0xff;
        }
        put(header, 148, String.format("%06o\u0000", sum));
        out.write(header);
        out.write(data);
        out.write(new byte[-data.length & 511]);
    }

    private static void put(byte[] block, int offset, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(bytes, 0, block, offset, bytes.length);
    }

    private static void putZip(ZipOutputStream out, String name, String text) throws IOException {
        out.putNextEntry(new ZipEntry(name));
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.closeEntry();
    }
}
