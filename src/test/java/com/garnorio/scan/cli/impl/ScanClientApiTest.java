/*
 * Scans a real folder through ScanClientApi and checks the BDIO JSON-LD entries it returns. Every
 * directory, file and archive must appear with its file system type, including an archive nested
 * in another archive. A path that does not exist must fail with SigGenScanFailedException.
 */
package com.garnorio.scan.cli.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garnorio.bdio2.Bdio;
import com.garnorio.scan.cli.api.SigGenScanFailedException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Signature generation through the public API: the BDIO entries of a scan of a folder.
 */
class ScanClientApiTest {

    @TempDir
    Path dir;

    @Test
    void returnsBdioEntriesCoveringEveryFileDirectoryAndArchive() throws Exception {
        Files.createDirectories(dir.resolve("src/docs"));
        Files.write(dir.resolve("src/docs/readme.txt"), "readme\n".getBytes(StandardCharsets.UTF_8));
        // app.zip holds lib/inner.zip, which itself holds hello.txt, giving two levels of archive
        // to descend.
        Files.write(dir.resolve("src/app.zip"), zip("lib/inner.zip", zip("hello.txt", "hello world\n")));

        // The scan root is src, so paths in the result are relative to it.
        String[] entries = new ScanClientApi().scanArchiveOrDirectory(dir.resolve("src").toString());

        Map<String, String> types = new TreeMap<>();
        for (String entry : entries) {
            // Each returned string parses to a JSON array of graphs. Nodes with a path property go
            // into a map from path to fileSystemType, and a path seen twice keeps the last type.
            for (JsonNode graph : new ObjectMapper().readTree(entry)) {
                for (JsonNode node : graph.get("@graph")) {
                    if (node.has(Bdio.VOCAB + "path")) {
                        types.put(node.get(Bdio.VOCAB + "path").get(0).get("@value").asText(),
                                node.get(Bdio.VOCAB + "fileSystemType").get(0).get("@value").asText());
                    }
                }
            }
        }
        Map<String, String> expected = new TreeMap<>();
        // Paths on disk are relative and have no leading slash apart from the root. Entries inside
        // the archives begin with /, and lib/ ends with a slash as a directory.
        expected.put("/", "directory");
        expected.put("docs/", "directory");
        expected.put("docs/readme.txt", "regular");
        // Both zips are typed directory/archive because the scan descends into them.
        expected.put("app.zip", "directory/archive");
        expected.put("/lib/", "directory");
        expected.put("/lib/inner.zip", "directory/archive");
        expected.put("/hello.txt", "regular");
        assertEquals(expected, types);
    }

    @Test
    void aPathThatDoesNotExistFails() {
        assertThrows(SigGenScanFailedException.class,
                () -> new ScanClientApi().scanArchiveOrDirectory(dir.resolve("missing").toString()));
    }

    /**
     * Takes text or bytes, so a zip built by an earlier call can be stored as an entry of another
     * zip.
     */
    private static byte[] zip(String name, Object content) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry(name));
            out.write(content instanceof String ? ((String) content).getBytes(StandardCharsets.UTF_8) : (byte[]) content);
        }
        return bytes.toByteArray();
    }
}
