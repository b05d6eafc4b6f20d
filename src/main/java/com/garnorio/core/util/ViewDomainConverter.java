package com.garnorio.core.util;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Abstract implementation of the {@link AbstractViewDomainConverter}, that allows to specify view and domain object
 *
 * @param <D>
 *            The domain object to convert to and from view
 * @param <V>
 *            The view object to convert to and from domain object
 *
 */
public abstract class ViewDomainConverter<D, V> extends AbstractViewDomainConverter {

    /**
     * Creates a new populated domain object.
     *
     * @param view the view to convert
     * @param existingDomain an existing domain object, may be null
     * @return D domain object
     */
    @Nonnull
    public D toDomain(@Nonnull V view, @Nullable D existingDomain) {
        // The message says domain to view although this is the view to domain direction.
        throw new UnsupportedOperationException(getClass().getSimpleName() + " does not support domain to view conversion");
    }

    /**
     * Creates a new populated view object.
     *
     * @param domain the domain object to convert
     * @return V view object
     */
    @Nonnull
    public V toView(@Nonnull D domain) {
        // The message says view to domain although this is the domain to view direction.
        throw new UnsupportedOperationException(getClass().getSimpleName() + " does not support view to domain conversion");
    }

}
