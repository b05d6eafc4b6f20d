package com.garnorio.bdio2;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A BDIO document read as a sequence of entries, each a JSON-LD named graph.
 */
public abstract class BdioDocument {
    private final BdioContext context;

    protected BdioDocument(BdioContext context) {
        this.context = Preconditions.checkNotNull(context);
    }

    public BdioContext context() {
        return context;
    }

    /**
     * The nodes of the named graphs of an expanded entry; none for an entry that only carries metadata.
     */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> toGraphNodes(Object expandedEntry) {
        List<Map<String, Object>> result = new ArrayList<>();
        List<?> graphs = expandedEntry instanceof List ? (List<?>) expandedEntry : Collections.singletonList(expandedEntry);
        for (Object graph : graphs) {
            if (graph instanceof Map && ((Map<?, ?>) graph).get("@graph") instanceof List) {
                for (Object node : (List<?>) ((Map<?, ?>) graph).get("@graph")) {
                    if (node instanceof Map) {
                        result.add((Map<String, Object>) node);
                    }
                }
            }
        }
        return result;
    }
}
