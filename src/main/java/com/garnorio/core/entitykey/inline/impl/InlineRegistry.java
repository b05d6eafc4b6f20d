/*
 * Keeps an ordered list of inliners for each inline field name and queries them in registration
 * order. The first present result wins, so earlier registrations take precedence. Registering the
 * same inliner twice under one field keeps both entries.
 */
package com.garnorio.core.entitykey.inline.impl;

import com.garnorio.core.entitykey.inline.IInlineObject;
import com.garnorio.core.entitykey.inline.IInlineRegistry;
import com.google.common.base.Optional;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.Map;

public class InlineRegistry implements IInlineRegistry {
    private final Multimap<String, IInlineObject> map = ArrayListMultimap.<String, IInlineObject> create();

    public void register(final String inlineField, final IInlineObject inlineObject) {
        map.put(inlineField, inlineObject);
    }

    @Override
    public Optional<? extends Object> getInlineObject(final String inlineField, final Object entity) {
        // ArrayListMultimap returns an empty collection, not null, for an unknown field, so the
        // loop does nothing and absent is returned.
        Collection<IInlineObject> collection = map.get(inlineField);
        if (collection != null) {
            for (IInlineObject inliner : collection) {
                Optional<? extends Object> inlineObject = inliner.getInlineObject(entity);
                // An absent result lets the next inliner try.
                if (inlineObject.isPresent()) {
                    return inlineObject;
                }
            }
        }
        return Optional.<Object> absent();
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder(getClass().getSimpleName()).append(":").append(System.lineSeparator());
        // size counts every field-to-inliner pair, not the number of distinct fields.
        b.append("#").append(map.size()).append(" entries").append(System.lineSeparator());
        for (Map.Entry<String, IInlineObject> item : map.entries()) {
            b.append("  ").append(item.getKey())
                    .append(": ")
                    .append(item.getValue())
                    .append(System.lineSeparator());
        }
        return b.toString();
    }
}
