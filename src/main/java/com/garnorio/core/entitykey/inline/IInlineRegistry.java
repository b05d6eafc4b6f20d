/*
 * Finds an inline object for a named field and source value.
 */
package com.garnorio.core.entitykey.inline;

import com.google.common.base.Optional;

public interface IInlineRegistry {
    Optional<? extends Object> getInlineObject(final String inlineField, final Object inlineRefersTo);
}
