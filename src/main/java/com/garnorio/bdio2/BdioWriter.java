package com.garnorio.bdio2;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes a BDIO document: a header entry with the metadata, then entries of nodes, each a named graph in JSON-LD
 * expanded form, split so that no entry exceeds the size limit.
 */
public class BdioWriter implements Closeable {

    /**
     * A BDIO file: a zip archive of the entries "bdio-header.jsonld", "bdio-entry-00.jsonld", "bdio-entry-01.jsonld"...
     */
    public static class BdioFile implements Closeable {
        private final ZipOutputStream zip;
        private int entries;

        public BdioFile(OutputStream out) {
            this.zip = new ZipOutputStream(Preconditions.checkNotNull(out), StandardCharsets.UTF_8);
        }

        void writeHeader(byte[] content) throws IOException {
            write("bdio-header.jsonld", content);
        }

        void writeEntry(byte[] content) throws IOException {
            write(String.format("bdio-entry-%02d.jsonld", entries++), content);
        }

        private void write(String name, byte[] content) throws IOException {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(content);
            zip.closeEntry();
        }

        @Override
        public void close() throws IOException {
            zip.close();
        }
    }

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final BdioMetadata metadata;
    private final BdioFile file;
    private final BdioContext context = new BdioContext.Builder().expandContext(Bdio.Context.DEFAULT).build();
    private final List<Map<String, Object>> nodes = new ArrayList<>();
    private int size;

    public BdioWriter(BdioMetadata metadata, BdioFile file) {
        this.metadata = Preconditions.checkNotNull(metadata);
        this.file = Preconditions.checkNotNull(file);
    }

    /** Writes the header entry. */
    public void start() throws IOException {
        file.writeHeader(MAPPER.writeValueAsBytes(context.expand(metadata.asNamedGraph())));
    }

    /** Adds an expanded node; a full entry is written out first. */
    public void next(Map<String, Object> node) throws IOException {
        int nodeSize = LegacyUtilities.size(node) + 1;
        if (!nodes.isEmpty() && size + nodeSize > LegacyUtilities.MAX_ENTRY_SIZE - 1024) {
            flush();
        }
        nodes.add(node);
        size += nodeSize;
    }

    /** Writes the nodes not yet written and finishes the file. */
    @Override
    public void close() throws IOException {
        try {
            flush();
        } finally {
            file.close();
        }
    }

    private void flush() throws IOException {
        if (!nodes.isEmpty()) {
            Map<String, Object> graph = metadata.asNamedGraph(nodes, "@id");
            file.writeEntry(MAPPER.writeValueAsBytes(Collections.singletonList(graph)));
            nodes.clear();
            size = 0;
        }
    }
}
