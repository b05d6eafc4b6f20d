/*
 * Reads a JSON list holder into the API client's ListHolder subclass, with items typed as the
 * given class, through JsonPage's shared mapper.
 */
package com.garnorio.core.json;

import com.fasterxml.jackson.databind.type.TypeFactory;

/**
 * Reads a JSON list holder ({"items": [...]}).
 */
public final class ListHolderUtil {

    private ListHolderUtil() {
    }

    public static <S> ListHolder<S> readListHolder(final String json, final Class<S> itemClass) {
        return JsonPage.read(json, TypeFactory.defaultInstance().constructParametricType(ListHolder.class, itemClass));
    }
}
