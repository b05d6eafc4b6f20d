/*
 * Lets a handler be called with a different context type. Each method that takes a context
 * converts it with the supplied function before delegating, while the key, metadata, query parsing
 * and required features pass straight through. The constructor is protected; IFilterHandler.map
 * and AbstractSimpleFilterHandler.ignoringContext create instances.
 */
package com.garnorio.core.filter;

import com.google.common.collect.SetMultimap;

import java.util.Collection;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import org.springframework.context.support.MessageSourceAccessor;

/**
 * Adapts between two filter context types.
 *
 * @param <T>
 *            Applied filter type.
 * @param <C>
 *            Current context filter type.
 * @param <Cn>
 *            New context filter type.
 */
public class FilterHandlerAdapter<T, C, Cn> implements IFilterHandler<T, Cn> {
    private final IFilterHandler<T, C> delegate;

    private final Function<Cn, C> adapter;

    protected FilterHandlerAdapter(final IFilterHandler<T, C> delegate, final Function<Cn, C> adapter) {
        this.delegate = Objects.requireNonNull(delegate);
        // The function is applied on every context-taking call, not cached, and may receive null
        // because the interface marks contexts as nullable.
        this.adapter = Objects.requireNonNull(adapter);
    }

    @Override
    public String getFilterKey() {
        return delegate.getFilterKey();
    }

    @Override
    public Filter getFilter(final MessageSourceAccessor messageSourceAccessor) {
        return delegate.getFilter(messageSourceAccessor);
    }

    @Override
    public Set<FilterValue> getValues(final Cn filterContext, final String searchQuery, final MessageSourceAccessor messageSourceAccessor) {
        // Only the context is converted; the search query and accessor are passed on unchanged.
        return delegate.getValues(adapter.apply(filterContext), searchQuery, messageSourceAccessor);
    }

    @Override
    public Set<T> fromQuery(final SetMultimap<String, String> filters) {
        // Query parsing takes no context, so results match the delegate's exactly.
        return delegate.fromQuery(filters);
    }

    @Override
    public Optional<AppliedFilter> getApplied(final Cn filterContext, final MessageSourceAccessor messageSourceAccessor, final Collection<T> applied) {
        return delegate.getApplied(adapter.apply(filterContext), messageSourceAccessor, applied);
    }

    @Override
    public Collection<String> getRequiredFeatures() {
        // Forwarded explicitly because the interface default would report no features even when
        // the delegate declares some.
        return delegate.getRequiredFeatures();
    }

    @Override
    public Optional<T> fromQueryForSingleValue(final SetMultimap<String, String> filters) {
        return delegate.fromQueryForSingleValue(filters);
    }

    @Override
    public Optional<AppliedFilter> getAppliedForSingleValue(final Cn filterContext, final MessageSourceAccessor messageSourceAccessor,
            final Optional<T> applied) {
        // Uses the same context mapping as getApplied; an UnsupportedOperationException from the
        // delegate reaches the caller unchanged.
        return delegate.getAppliedForSingleValue(adapter.apply(filterContext), messageSourceAccessor, applied);
    }
}
