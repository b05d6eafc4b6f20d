package com.garnorio.bdio2.model;

import java.util.LinkedHashMap;

import javax.annotation.Nullable;

/**
 * A BDIO node in compact form: an "@id", an "@type" and properties named by terms of the BDIO context.
 */
abstract class BdioObject extends LinkedHashMap<String, Object> {
    private static final long serialVersionUID = 1L;

    BdioObject(String id, String type) {
        put("@id", id);
        put("@type", type);
    }

    public String id() {
        return (String) get("@id");
    }

    /** Sets a property; null removes it. */
    void set(String term, @Nullable Object value) {
        if (value != null) {
            put(term, value);
        } else {
            remove(term);
        }
    }
}
