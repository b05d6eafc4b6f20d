package com.garnorio.core.util;

import javax.annotation.Nonnull;

/**
 * Extension of the {@link ViewDomainConverter}, that allows to specify view, internal view and domain object
 *
 * @param <D>
 *            The domain object to convert to and from view
 * @param <V>
 *            The view object to convert to and from domain object
 * @param <I>
 *            The internal view object to convert to and from domain object, typically it is the same as V or an extension of V with internal data.
 *
 *
 */
public class ViewWithInternalDomainConverter<D, V, I> extends ViewDomainConverter<D, V> {

    /**
     * Creates a new populated view object on the internal interface.
     * Typically this can just call {@link #toView(Object)}, but can be overriden to include internal only fields
     *
     * @param domain the domain object to convert
     * @return V view object
     */
    @Nonnull
    public V toInternalView(@Nonnull D domain) {
        // Throws by default, and does not fall back to toView, so subclasses must override it.
        throw new UnsupportedOperationException(getClass().getSimpleName() + " does not support view to domain conversion");
    }
}
