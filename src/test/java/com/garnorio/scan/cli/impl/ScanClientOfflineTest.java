/*
 * Runs ScanClient in dry-run mode on a temp folder and checks the single JSON file it writes under
 * out/data. Nodes are indexed by name, so every file name in the fixture is unique. Each checked
 * file node carries its type, size and SHA-1 signatures, and entries inside archives carry URIs
 * and paths that show how they were reached. Two further tests cover the exit status for a missing
 * input and reading a saved scan back through ScanApiUtil.
 */
package com.garnorio.scan.cli.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garnorio.scan.api.ScanContainerView;
import com.garnorio.scan.api.util.ScanApiUtil;
import com.google.common.hash.Hashing;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the scan client offline (--dryRunWriteDir) on a folder with a text file, a zip holding a zip and a tar.gz.
 */
class ScanClientOfflineTest {

    @TempDir
    Path dir;

    @Test
    void writesEveryFileAndArchiveEntryWithSizeAndHashes() throws IOException {
        // src holds readme.txt, lib/outer.zip with a.txt and a nested inner.zip holding hello.txt,
        // and pkg.tar.gz with d/b.txt.
        Path src = Files.createDirectories(dir.resolve("src/lib"));
        Files.write(dir.resolve("src/readme.txt"), bytes("top level readme\n"));
        Files.write(src.resolve("outer.zip"), zip("a.txt", bytes("alpha text\n"), "inner.zip", zip("hello.txt", bytes("hello world\n"))));
        Files.write(dir.resolve("src/pkg.tar.gz"), tarGz("d/b.txt", bytes("bravo\n")));
        Path out = dir.resolve("out");

        // scanNoExit returns the status as an int, so the test can check it without the JVM
        // exiting. individualFileMatching all is passed along with the dry-run write folder.
        int status = ScanClient.scanNoExit(new String[] { "--dryRunWriteDir", out.toString(), "--individualFileMatching", "all",
                dir.resolve("src").toString() });

        assertEquals(0, status);
        List<Path> written;
        try (Stream<Path> files = Files.list(out.resolve("data"))) {
            written = files.collect(Collectors.toList());
        }
        // The whole scan goes into exactly one file in out/data.
        assertEquals(1, written.size());
        Map<String, JsonNode> nodes = new HashMap<>();
        // Node names are used as keys, so a repeated name would replace an earlier node in the
        // map.
        for (JsonNode node : new ObjectMapper().readTree(written.get(0).toFile()).get("scanNodeList")) {
            nodes.put(node.get("name").asText(), node);
        }
        assertFile(nodes, "readme.txt", "FILE", bytes("top level readme\n"));
        assertFile(nodes, "a.txt", "FILE", bytes("alpha text\n"));
        assertFile(nodes, "hello.txt", "FILE", bytes("hello world\n"));
        assertFile(nodes, "b.txt", "FILE", bytes("bravo\n"));
        // For archives, the size and SHA-1 are those of the archive file itself, read back from
        // disk.
        assertFile(nodes, "outer.zip", "ARCHIVE", Files.readAllBytes(src.resolve("outer.zip")));
        assertFile(nodes, "pkg.tar.gz", "ARCHIVE", Files.readAllBytes(dir.resolve("src/pkg.tar.gz")));
        // inner.zip has no copy on disk, so only its type is checked.
        assertEquals("ARCHIVE", nodes.get("inner.zip").get("type").asText());
        // Each archive level adds a zip: prefix, so an entry two zips deep has a URI starting with
        // zip:zip:file:.
        assertTrue(nodes.get("hello.txt").get("uri").asText().startsWith("zip:zip:file:"), "entry of the nested zip");
        // archiveUri is relative to the scan root, with !/ closing each archive level.
        assertEquals("lib/outer.zip!/inner.zip!/", nodes.get("hello.txt").get("archiveUri").asText());
        // Paths of archive entries are relative to the archive root and start with /.
        assertEquals("/d/b.txt", nodes.get("b.txt").get("path").asText());
        // the clean SHA-1 hashes the printable characters only
        assertEquals(Hashing.sha1().hashString("toplevelreadme", StandardCharsets.US_ASCII).toString(),
                nodes.get("readme.txt").get("signatures").get("FILE_CLEAN_SHA1").asText());
    }

    @Test
    void aPathThatDoesNotExistEndsWithNoInput() {
        int status = ScanClient.scanNoExit(new String[] { "--dryRunWriteDir", dir.resolve("out").toString(),
                dir.resolve("missing").toString() });

        // A missing input path gives status 66.
        assertEquals(66, status);
    }

    @Test
    void aWrittenScanIsReadBackWithTheArgumentsOfItsError() throws IOException {
        // Arguments are stored as an array of arrays, and each inner array is read back as a
        // String array, here path and /a.
        Path file = Files.write(dir.resolve("scan.json"), bytes("{\"scanProblem\":{\"scanError\":"
                + "{\"errorCode\":\"{scan.error}\",\"arguments\":[[\"path\",\"/a\"]]}}}"));

        ScanContainerView scan = ScanApiUtil.getScanFromFile(file.toString());

        assertArrayEquals(new String[] { "path", "/a" }, scan.getScanProblem().getScanError().getArguments().get(0));
    }

    /**
     * Checks the type, the byte size and the hex SHA-1 of the exact bytes. The name is passed as
     * the message, so a failure says which node it was.
     */
    private static void assertFile(Map<String, JsonNode> nodes, String name, String type, byte[] content) {
        JsonNode node = nodes.get(name);
        assertEquals(type, node.get("type").asText(), name);
        assertEquals(content.length, node.get("size").asLong(), name);
        assertEquals(Hashing.sha1().hashBytes(content).toString(), node.get("signatures").get("FILE_SHA1").asText(), name);
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Takes alternating entry names and byte contents; an odd count fails when reading the missing
     * content at i + 1.
     */
    private static byte[] zip(Object... namesAndContents) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                out.putNextEntry(new ZipEntry((String) namesAndContents[i]));
                out.write((byte[]) namesAndContents[i + 1]);
            }
        }
        return bytes.toByteArray();
    }

    private static byte[] tarGz(String name, byte[] content) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Resources close in reverse order, so the tar end blocks are written before the gzip
        // stream is finished.
        try (OutputStream gz = new GzipCompressorOutputStream(bytes); TarArchiveOutputStream tar = new TarArchiveOutputStream(gz)) {
            TarArchiveEntry entry = new TarArchiveEntry(name);
            entry.setSize(content.length);
            tar.putArchiveEntry(entry);
            tar.write(content);
            tar.closeArchiveEntry();
        }
        return bytes.toByteArray();
    }
}
