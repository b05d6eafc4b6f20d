package com.garnorio.core.entitykey.inline;

import com.google.common.base.Optional;

/**
 * An IInlineObject provides the means for an {@code IEntity} to contain an inline object.
 */
public interface IInlineObject {
    /**
     * Absent means nothing to inline for this value, so a registry can try the next candidate.
     */
    Optional<? extends Object> getInlineObject(final Object inlineRefersTo);
}
