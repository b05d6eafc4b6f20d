package com.garnorio.bdio2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The JSON-LD context BDIO data is read and written with; it expands compact data (terms as keys) into JSON-LD
 * expanded form (IRIs as keys, every value an array of value objects or node objects).
 */
public final class BdioContext {

    public static final class Builder {
        private final Map<String, Object> terms = new LinkedHashMap<>();

        public Builder expandContext(Bdio.Context context) {
            terms.putAll(context.terms());
            return this;
        }

        public BdioContext build() {
            return new BdioContext(terms);
        }
    }

    private final Map<String, Object> terms;

    private BdioContext(Map<String, Object> terms) {
        this.terms = Collections.unmodifiableMap(new LinkedHashMap<>(terms));
    }

    /** A builder starting from this context. */
    public Builder newBuilder() {
        Builder builder = new Builder();
        builder.terms.putAll(terms);
        return builder;
    }

    /**
     * Expands JSON-LD data: terms of this context and absolute IRIs become IRI keys, other keys (except keywords)
     * are dropped, "@type" values become IRIs, and each value becomes an array of value objects (typed as the
     * term defines) or of expanded node objects. The result is always an array.
     */
    public List<Object> expand(Object input) {
        List<Object> result = new ArrayList<>();
        for (Object element : asList(input)) {
            if (element instanceof Map) {
                result.add(expandNode((Map<?, ?>) element));
            } else if (element instanceof List) {
                result.addAll(expand(element));
            }
        }
        return result;
    }

    private Map<String, Object> expandNode(Map<?, ?> node) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : node.entrySet()) {
            String key = String.valueOf(entry.getKey());
            Object value = entry.getValue();
            if (value == null) {
                continue;
            }
            if (key.equals("@id")) {
                result.put(key, String.valueOf(value));
            } else if (key.equals("@type")) {
                List<Object> types = new ArrayList<>();
                for (Object type : asList(value)) {
                    types.add(expandIri(String.valueOf(type)));
                }
                result.put(key, types);
            } else if (key.equals("@graph")) {
                result.put(key, expand(value));
            } else if (key.startsWith("@")) {
                result.put(key, value);
            } else {
                String iri = expandIri(key);
                if (iri.contains(":")) {
                    result.put(iri, expandValues(key, value));
                }
            }
        }
        return result;
    }

    private List<Object> expandValues(String key, Object value) {
        Object definition = terms.get(key);
        Object type = definition instanceof Map ? ((Map<?, ?>) definition).get("@type") : null;
        List<Object> result = new ArrayList<>();
        for (Object item : asList(value)) {
            if (item instanceof Map) {
                result.add(expandNode((Map<?, ?>) item));
            } else if ("@id".equals(type)) {
                result.add(Collections.singletonMap("@id", expandIri(String.valueOf(item))));
            } else if (type != null) {
                Map<String, Object> valueObject = new LinkedHashMap<>();
                valueObject.put("@value", item instanceof Number || item instanceof Boolean ? item : String.valueOf(item));
                valueObject.put("@type", type);
                result.add(valueObject);
            } else if (item != null) {
                result.add(Collections.singletonMap("@value", item instanceof Number || item instanceof Boolean ? item : String.valueOf(item)));
            }
        }
        return result;
    }

    /** The IRI of a term; anything that is not a term is returned as it is. */
    private String expandIri(String value) {
        Object definition = terms.get(value);
        if (definition instanceof Map) {
            return String.valueOf(((Map<?, ?>) definition).get("@id"));
        }
        return definition != null ? String.valueOf(definition) : value;
    }

    private static List<?> asList(Object value) {
        return value instanceof List ? (List<?>) value : Collections.singletonList(value);
    }
}
