package com.garnorio.bdio2;

import com.garnorio.common.value.ProductList;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * The metadata of a BDIO document (in compact form): who made it, when, from what. Each entry of the document is
 * a named graph labelled with the metadata's "@id".
 */
public class BdioMetadata extends LinkedHashMap<String, Object> {
    private static final long serialVersionUID = 1L;

    public BdioMetadata() {
    }

    /** Metadata with the given properties (a "@graph" among them is left out). */
    public BdioMetadata(Map<String, Object> properties) {
        putAll(properties);
        remove("@graph");
    }

    public BdioMetadata id(String id) {
        return set("@id", id);
    }

    public String id() {
        return (String) get("@id");
    }

    public BdioMetadata name(@Nullable String name) {
        return set("name", name);
    }

    public BdioMetadata scanType(@Nullable Bdio.ScanType scanType) {
        return set("scanType", scanType != null ? scanType.toString() : null);
    }

    /** Who created the document, written "user@host"; either part may be absent. */
    public BdioMetadata creator(@Nullable String user, @Nullable String hostName) {
        return set("creator", user == null && hostName == null ? null
                : (user != null ? user : "") + (hostName != null ? "@" + hostName : ""));
    }

    public BdioMetadata creationDateTime(@Nullable ZonedDateTime creationDateTime) {
        return set("creationDateTime", creationDateTime != null ? DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(creationDateTime) : null);
    }

    /** The time the data was captured in, as an ISO 8601 interval "start/end"; left out unless both are known. */
    public BdioMetadata captureInterval(@Nullable ZonedDateTime start, @Nullable ZonedDateTime end) {
        return set("captureInterval", start != null && end != null
                ? DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(start) + "/" + DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(end)
                : null);
    }

    public BdioMetadata publisher(@Nullable ProductList publisher) {
        return set("publisher", publisher != null ? publisher.toString() : null);
    }

    public BdioMetadata correlationId(@Nullable String correlationId) {
        return set("correlationId", correlationId);
    }

    public BdioMetadata matchConfidenceThreshold(@Nullable Long matchConfidenceThreshold) {
        return set("matchConfidenceThreshold", matchConfidenceThreshold);
    }

    /** This metadata as a named graph without nodes. */
    public Map<String, Object> asNamedGraph() {
        Map<String, Object> result = new LinkedHashMap<>(this);
        result.put("@graph", Collections.emptyList());
        return result;
    }

    /** A named graph of the given nodes carrying only the given metadata properties (e.g. "@id"). */
    public Map<String, Object> asNamedGraph(Object graph, String... properties) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (String property : properties) {
            if (containsKey(property)) {
                result.put(property, get(property));
            }
        }
        result.put("@graph", graph);
        return result;
    }

    /** The properties of both; those of {@code other} win. */
    public BdioMetadata merge(BdioMetadata other) {
        BdioMetadata result = new BdioMetadata(this);
        result.putAll(other);
        return result;
    }

    private BdioMetadata set(String key, @Nullable Object value) {
        if (value != null) {
            put(key, value);
        } else {
            remove(key);
        }
        return this;
    }
}
