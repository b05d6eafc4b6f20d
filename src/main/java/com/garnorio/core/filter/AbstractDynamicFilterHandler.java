/*
 * Base for filters whose values are not listed in advance: the filter type is fixed to DYNAMIC,
 * values are read from a query multimap under this handler's key, and applied filters are labelled
 * through the subclass. Subclasses turn raw query strings into values in the protected fromQuery
 * and build display values in getAppliedFilterValues, which receives the caller's context. They
 * also implement getValues. Single-value reading and single-value application both throw
 * UnsupportedOperationException.
 */
package com.garnorio.core.filter;

import com.google.common.collect.SetMultimap;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.springframework.context.support.MessageSourceAccessor;

/**
 * {@link IFilterHandler} base class for dynamic filters.
 *
 * @param <T>
 *            Type of applied filter values.
 * @param <C>
 *            Type of filter context.
 */
public abstract class AbstractDynamicFilterHandler<T, C> implements IFilterHandler<T, C> {
    private final String key;

    private final String labelProperty;

    public AbstractDynamicFilterHandler(final String key, final String labelProperty) {
        this.key = Objects.requireNonNull(key);
        // Key and label property are both required; construction fails with NullPointerException
        // if either is null.
        this.labelProperty = Objects.requireNonNull(labelProperty);
    }

    @Override
    public String getFilterKey() {
        return key;
    }

    @Override
    public Filter getFilter(final MessageSourceAccessor messageSourceAccessor) {
        Objects.requireNonNull(messageSourceAccessor);

        // The label is resolved through the accessor on every call rather than stored, so it
        // follows the accessor's locale.
        return new Filter(getFilterKey(), messageSourceAccessor.getMessage(labelProperty), FilterType.DYNAMIC);
    }

    @Override
    public Set<T> fromQuery(final SetMultimap<String, String> filters) {
        Objects.requireNonNull(filters);

        Set<T> result = Collections.emptySet();

        // SetMultimap.get returns an empty set for a missing key, not null, so an absent filter
        // reaches the empty result without calling the subclass.
        final Set<String> values = filters.get(getFilterKey());

        if (!values.isEmpty()) {
            // Only values under this handler's key reach the subclass; other keys in the multimap
            // are ignored.
            result = fromQuery(values);
        }

        return result;
    }

    @Override
    public Optional<T> fromQueryForSingleValue(final SetMultimap<String, String> filters) {
        throw new UnsupportedOperationException(
                this.getClass().getSimpleName() + " does not support returning single filter value");
    }

    @Override
    public Optional<AppliedFilter> getApplied(final C filterContext, final MessageSourceAccessor messageSourceAccessor,
            final Collection<T> applied) {
        Objects.requireNonNull(messageSourceAccessor);
        Objects.requireNonNull(applied);

        AppliedFilter result = null;

        // An empty collection gives Optional.empty, so an unused filter reports no applied filter
        // and the subclass is not asked for values.
        if (!applied.isEmpty()) {
            final Set<FilterValue> values = getAppliedFilterValues(filterContext, messageSourceAccessor, applied);

            // Pairs the subclass's display values with the filter's key and its resolved label.
            result = new AppliedFilter(getFilterKey(), messageSourceAccessor.getMessage(labelProperty), values);
        }

        return Optional.ofNullable(result);
    }

    @Override
    public Optional<AppliedFilter> getAppliedForSingleValue(final C filterContext,
            final MessageSourceAccessor messageSourceAccessor, final Optional<T> applied) {
        throw new UnsupportedOperationException(
                this.getClass().getSimpleName() + " does not support get single applied filter value");
    }

    protected abstract Set<T> fromQuery(Set<String> filterValues);

    protected abstract Set<FilterValue> getAppliedFilterValues(C filterContext,
            MessageSourceAccessor messageSourceAccessor, Collection<T> applied);
}
