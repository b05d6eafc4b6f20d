package com.garnorio.bdio2;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.AbstractIterator;

import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Spliterators;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.annotation.Nullable;

/**
 * Helpers to turn scan results into BDIO: identifiers and the split of nodes into entries.
 */
public final class LegacyUtilities {
    /** The largest JSON size of one entry. */
    static final int MAX_ENTRY_SIZE = 16 * 1024 * 1024;

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private LegacyUtilities() {
    }

    /** A URI naming something by its name, e.g. "name:my%20scan". */
    public static String toNameUri(String name) {
        try {
            return new URI("name", name, null).toASCIIString();
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** A file URI of a path on a host, with an optional fragment, e.g. "file://host/base#scanNode-1". */
    public static String toFileUri(@Nullable String hostName, String path, @Nullable String fragment) {
        try {
            return new URI("file", hostName, path.startsWith("/") ? path : "/" + path, fragment).toASCIIString();
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Splits nodes into the graphs of successive entries, each small enough that the entry, with the metadata it
     * carries, stays within the size limit of an entry. Lazy: nodes are taken as the graphs are consumed.
     */
    public static Stream<List<Map<String, Object>>> partitionNodes(BdioMetadata metadata, Stream<Map<String, Object>> nodes) {
        int limit = MAX_ENTRY_SIZE - size(metadata);
        Iterator<Map<String, Object>> source = nodes.iterator();
        Iterator<List<Map<String, Object>>> graphs = new AbstractIterator<List<Map<String, Object>>>() {
            private Map<String, Object> pending;

            @Override
            protected List<Map<String, Object>> computeNext() {
                List<Map<String, Object>> graph = new ArrayList<>();
                int size = 0;
                while (pending != null || source.hasNext()) {
                    Map<String, Object> node = pending != null ? pending : source.next();
                    pending = null;
                    int nodeSize = size(node) + 1;
                    if (!graph.isEmpty() && size + nodeSize > limit) {
                        pending = node;
                        break;
                    }
                    graph.add(node);
                    size += nodeSize;
                }
                return graph.isEmpty() ? endOfData() : graph;
            }
        };
        return StreamSupport.stream(Spliterators.spliteratorUnknownSize(graphs, 0), false).onClose(nodes::close);
    }

    static int size(Object json) {
        try {
            return MAPPER.writeValueAsBytes(json).length;
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }
}
