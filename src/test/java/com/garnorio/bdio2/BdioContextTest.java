/*
 * Checks that expanding a named graph through the default BDIO context turns compact terms into
 * vocabulary IRIs, wraps values as JSON-LD value objects and drops a key the context does not map.
 */
package com.garnorio.bdio2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garnorio.bdio2.model.File;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class BdioContextTest {

    @Test
    void expandsTermsTypesAndValuesAndDropsUnknownTerms() {
        BdioContext context = new BdioContext.Builder().expandContext(Bdio.Context.DEFAULT).build();
        File file = new File("file://host/base#scanNode-1").path("a/b.txt").byteCount(12L);
        // The context maps no term for this key, so the expected node below has no entry for it.
        file.put("unmapped", "dropped");
        Map<String, Object> graph = new BdioMetadata().id("name:scan").name("scan").asNamedGraph(Arrays.asList(file), "@id");

        List<Object> expanded = context.expand(graph);

        Map<String, Object> expectedNode = new LinkedHashMap<>();
        expectedNode.put("@id", "file://host/base#scanNode-1");
        expectedNode.put("@type", Arrays.asList(Bdio.VOCAB + "File"));
        expectedNode.put(Bdio.VOCAB + "path", Arrays.asList(Collections.singletonMap("@value", "a/b.txt")));
        Map<String, Object> size = new LinkedHashMap<>();
        size.put("@value", 12L);
        // The long byte count carries an XML Schema long type, whereas the path string has only
        // @value.
        size.put("@type", "http://www.w3.org/2001/XMLSchema#long");
        expectedNode.put(Bdio.VOCAB + "byteCount", Arrays.asList(size));
        Map<String, Object> expected = new LinkedHashMap<>();
        expected.put("@id", "name:scan");
        expected.put("@graph", Arrays.asList(expectedNode));
        assertEquals(Arrays.asList(expected), expanded);
        // Extracting graph nodes from the expanded document yields just the file node, without the
        // named-graph wrapper.
        assertEquals(Arrays.asList(expectedNode), BdioDocument.toGraphNodes(expanded));
    }
}
