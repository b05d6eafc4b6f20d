/*
 * Static helpers that turn a JSON string into a generically typed result by building a Jackson
 * JavaType for the container and its item class, then reading it with one shared mapper. Every
 * reader funnels into read, which turns Jackson's checked IOException into an UncheckedIOException
 * naming the target type.
 */
package com.garnorio.core.json;

import com.garnorio.core.page.Page;
import com.garnorio.core.page.ResourcePage;
import com.garnorio.core.rest.ListHolder;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;

/**
 * Reads the JSON bodies of REST responses (lists, pages, list holders, maps) into typed objects.
 */
public final class JsonPage {
    /**
     * Configured once and used by every reader here, and by ListHolderUtil through read.
     */
    private static final ObjectMapper MAPPER = JsonUtil.configuredObjectMapper();

    private JsonPage() {
    }

    public static <S> List<S> readList(final String json, final Class<S> itemClass) {
        // The item class is captured in the JavaType, so readList(json, Foo.class) yields Foo
        // instances instead of the maps an untyped List would hold.
        return read(json, typeFactory().constructCollectionType(List.class, itemClass));
    }

    public static <S> Page<S> readPage(final String json, final Class<S> itemClass) {
        return read(json, typeFactory().constructParametricType(Page.class, itemClass));
    }

    public static <S> ResourcePage<S> readResourcePage(final String json, final Class<S> itemClass) {
        return read(json, typeFactory().constructParametricType(ResourcePage.class, itemClass));
    }

    public static <S> ListHolder<S> readListHolder(final String json, final Class<S> itemClass) {
        return read(json, typeFactory().constructParametricType(ListHolder.class, itemClass));
    }

    public static <K, V> Map<K, V> readMap(final String json, final Class<K> keyClass, final Class<V> valueClass) {
        return read(json, typeFactory().constructMapType(Map.class, keyClass, valueClass));
    }

    public static <T> T readObject(final String json, final TypeReference<T> typeReference) {
        // For nested generic types that a Class cannot express, such as a map of lists; the
        // TypeReference carries the full type.
        return read(json, typeFactory().constructType(typeReference));
    }

    static <T> T read(final String json, final JavaType type) {
        try {
            return MAPPER.readValue(json, type);
        } catch (final IOException e) {
            throw new UncheckedIOException("Cannot read JSON as " + type, e);
        }
    }

    private static TypeFactory typeFactory() {
        return MAPPER.getTypeFactory();
    }
}
