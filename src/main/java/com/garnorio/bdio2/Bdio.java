package com.garnorio.bdio2;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * The BDIO vocabulary: the JSON-LD context of its terms, the scan types and the file system types.
 */
public final class Bdio {
    /** The namespace of every BDIO term. */
    public static final String VOCAB = "https://garnorio.com/bdio#";

    private static final String XSD = "http://www.w3.org/2001/XMLSchema#";

    private Bdio() {
    }

    /**
     * JSON-LD contexts mapping the compact BDIO terms to their IRIs.
     */
    public enum Context {
        DEFAULT(ImmutableMap.<String, Object> builder()
                // classes
                .put("File", VOCAB + "File")
                .put("FileCollection", VOCAB + "FileCollection")
                .put("Project", VOCAB + "Project")
                // metadata
                .put("name", VOCAB + "name")
                .put("scanType", VOCAB + "scanType")
                .put("creator", VOCAB + "creator")
                .put("creationDateTime", typed("creationDateTime", XSD + "dateTime"))
                .put("captureInterval", VOCAB + "captureInterval")
                .put("publisher", VOCAB + "publisher")
                .put("correlationId", VOCAB + "correlationId")
                .put("matchConfidenceThreshold", typed("matchConfidenceThreshold", XSD + "long"))
                // projects and file collections
                .put("version", VOCAB + "version")
                .put("base", typed("base", "@id"))
                // files
                .put("parentId", typed("parentId", XSD + "long"))
                .put("uri", VOCAB + "uri")
                .put("archiveContext", VOCAB + "archiveContext")
                .put("path", VOCAB + "path")
                .put("nodeName", VOCAB + "nodeName")
                .put("byteCount", typed("byteCount", XSD + "long"))
                .put("fileSystemType", VOCAB + "fileSystemType")
                .put("distanceFromRoot", typed("distanceFromRoot", XSD + "long"))
                .put("distanceFromInnerRoot", typed("distanceFromInnerRoot", XSD + "long"))
                .put("shallowDirectoryCount", typed("shallowDirectoryCount", XSD + "long"))
                .put("deepDirectoryCount", typed("deepDirectoryCount", XSD + "long"))
                .put("deepFileCount", typed("deepFileCount", XSD + "long"))
                .put("fingerprint", typed("fingerprint", VOCAB + "Digest"))
                .build());

        private final Map<String, Object> terms;

        Context(Map<String, Object> terms) {
            this.terms = terms;
        }

        /** Each term maps to its IRI, or to a definition with "@id" and "@type" (a datatype or "@id"). */
        public Map<String, Object> terms() {
            return terms;
        }

        private static Map<String, Object> typed(String term, String type) {
            return ImmutableMap.of("@id", VOCAB + term, "@type", type);
        }
    }

    /** What a scan was made for. */
    public enum ScanType {
        SIGNATURE
    }

    /** The kind of a file system entry. */
    public enum FileSystemType {
        REGULAR("regular"),
        DIRECTORY("directory"),
        DIRECTORY_ARCHIVE("directory/archive");

        private final String value;

        FileSystemType(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }
}
