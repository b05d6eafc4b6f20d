/*
 * Adapts inline lookup to entities. The untyped entry point accepts only IEntity values whose
 * entity type is in the configured list, and passes them to the subclass's typed lookup. Any other
 * value yields absent.
 */
package com.garnorio.core.entitykey.inline;

import com.garnorio.core.entitykey.api.IEntity;
import com.google.common.base.Objects;
import com.google.common.base.Optional;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ArrayUtils;

public abstract class InlineEntityObject implements IInlineObject {
    private final String[] entityTypeFrom;

    public InlineEntityObject(final String... entityTypeFrom) {
        this.entityTypeFrom = entityTypeFrom;
    }

    @Override
    public final Optional<? extends Object> getInlineObject(final Object value) {
        if (value instanceof IEntity) {
            IEntity entity = (IEntity) value;
            if (isApplicable(entity)) {
                return getInlineObject(entity);
            }
        }
        // Non-entities and entities of unlisted types both end up here.
        return Optional.absent();
    }

    public boolean isApplicable(final IEntity entity) {
        // ArrayUtils.contains compares with equals, so if no types were passed to the constructor,
        // no entity is applicable.
        return ArrayUtils.contains(entityTypeFrom, entity.getEntityType());
    }

    public String[] getEntityTypeFrom() {
        return entityTypeFrom;
    }

    public abstract Optional<? extends Object> getInlineObject(final IEntity entity);

    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .add("entityTypeFrom", StringUtils.join(entityTypeFrom, ","))
                .toString();
    }
}
