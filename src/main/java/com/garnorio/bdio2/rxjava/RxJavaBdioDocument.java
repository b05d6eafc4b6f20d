package com.garnorio.bdio2.rxjava;

import com.garnorio.bdio2.BdioContext;
import com.garnorio.bdio2.BdioDocument;
import com.garnorio.bdio2.BdioMetadata;

import java.util.Map;

import io.reactivex.Flowable;

/**
 * A BDIO document over RxJava flows of entries.
 */
public class RxJavaBdioDocument extends BdioDocument {

    /** The JSON-LD operations on a flow of entries. */
    public final class JsonLd {
        private final Flowable<Object> entries;

        private JsonLd(Flowable<Object> entries) {
            this.entries = entries;
        }

        /** Each entry in JSON-LD expanded form. */
        public Flowable<Object> expand() {
            return entries.map(entry -> context().expand(entry));
        }
    }

    public RxJavaBdioDocument(BdioContext context) {
        super(context);
    }

    /**
     * The metadata of the document: the properties of all its named graphs other than their nodes, merged into one.
     */
    @SuppressWarnings("unchecked")
    public Flowable<BdioMetadata> metadata(Flowable<Object> entries) {
        return entries.filter(entry -> entry instanceof Map)
                .map(entry -> new BdioMetadata((Map<String, Object>) entry))
                .reduce(BdioMetadata::merge)
                .toFlowable();
    }

    public JsonLd jsonLd(Flowable<Object> entries) {
        return new JsonLd(entries);
    }
}
