package com.garnorio.core.filter;

import com.google.common.collect.SetMultimap;

import java.util.Collection;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import javax.annotation.Nullable;

import org.springframework.context.support.MessageSourceAccessor;

/**
 * Implementations of this interface represent individual UI/API filters. Common behavior is reduced by
 * {@link AbstractSimpleFilterHandler} and {@link AbstractDynamicFilterHandler}.
 * <p>
 * Filter values are encoded as strings in the query.
 *
 * @param <T>
 *            The applied filter value type (e.g. String, Enum, etc.).
 * @param <C>
 *            The filter context type.
 */
public interface IFilterHandler<T, C> {
    /**
     * @return the filter query key.
     */
    String getFilterKey();

    /**
     * @param messageSourceAccessor
     *            For retrieving the label.
     * @return metadata about the filter
     */
    Filter getFilter(MessageSourceAccessor messageSourceAccessor);

    /**
     * Identifies the values that can be selected for the filter.
     *
     * @param filterContext
     *            The current filter context.
     * @param searchQuery
     *            An optional query for filtering the possible values. May be {@code null}.
     * @param messageSourceAccessor
     *            For retrieving labels.
     * @return the possible filter values.
     */
    Set<FilterValue> getValues(@Nullable C filterContext, @Nullable String searchQuery, MessageSourceAccessor messageSourceAccessor);

    /**
     * Converts a set of filter query values to filter type values.
     *
     * @param filters
     *            The filter query key/values.
     * @return the filter values
     */
    Set<T> fromQuery(SetMultimap<String, String> filters);

    /**
     * Retrieves a single value from a query.
     *
     * @param filters
     *            The filter query key/values.
     * @return the filter value
     * @throws UnsupportedOperationException
     *             if not implemented
     */
    Optional<T> fromQueryForSingleValue(SetMultimap<String, String> filters);

    /**
     * Converts filter type values to applied filter metadata.
     *
     * @param filterContext
     *            The current filter context.
     * @param messageSourceAccessor
     *            For retrieving labels.
     * @param applied
     *            The current filter type values (typically come from {@link #fromQuery(SetMultimap)}).
     * @return metadata about the applied filter, or {@link Optional#empty()} if no values were selected.
     */
    Optional<AppliedFilter> getApplied(@Nullable C filterContext, MessageSourceAccessor messageSourceAccessor, Collection<T> applied);

    /**
     * Get applied filter for single value.
     *
     * @param filterContext
     *            The filter context
     * @param messageSourceAccessor
     *            Localized string accessor
     * @param applied
     *            Applied values
     * @return the applied filter
     * @throws UnsupportedOperationException
     *             if not implemented
     */
    Optional<AppliedFilter> getAppliedForSingleValue(@Nullable C filterContext, MessageSourceAccessor messageSourceAccessor, Optional<T> applied);

    /**
     * @return the features required for the filter.
     */
    default Collection<String> getRequiredFeatures() {
        // By default a handler needs no features.
        return Collections.emptySet();
    }

    /**
     * Returns a filter handler that accepts an alternate context and converts it to this handler's context (most
     * filters use {@link Void}) with the given mapper.
     *
     * @param mapper
     *            the function for resolving this handler's context from the alternate context
     * @return a new filter handler that uses the alternate context
     */
    default <S> IFilterHandler<T, S> map(final Function<S, C> mapper) {
        // Each call wraps the handler again. Chained maps stack adapters.
        return new FilterHandlerAdapter<>(this, mapper);
    }
}
