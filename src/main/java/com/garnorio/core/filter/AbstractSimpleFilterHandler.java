/*
 * Shared base for filters whose context is Void and whose values come from a fixed, possibly
 * empty, collection. Subclasses supply the possible values, the mapping from a value to its string
 * key, the parsing of query strings, and the message key for each value's label. This class turns
 * those pieces into Filter metadata, the list of selectable FilterValues, and AppliedFilter
 * results, resolving every label through the MessageSourceAccessor it is given. The single-value
 * methods reuse multi-value parsing and accept only one parsed value, and ignoringContext lets the
 * handler stand where another context type is expected.
 */
package com.garnorio.core.filter;

import com.google.common.collect.SetMultimap;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.context.support.MessageSourceAccessor;

/**
 * Type-independent implementation of {@link IFilterHandler}. Used to reduce some common code used by
 * {@link AbstractBooleanFilterHandler}, {@link AbstractDateFilterHandler}, {@link AbstractEnumeratedFilterHandler}
 * and {@link AbstractLongFilterHandler}.
 *
 * @param <T>
 *            Applied filter value type.
 */
public abstract class AbstractSimpleFilterHandler<T> implements IFilterHandler<T, Void> {
    private final String key;

    private final String labelProperty;

    private final FilterType filterType;

    protected AbstractSimpleFilterHandler(final String key, final String labelProperty, final FilterType filterType) {
        this.key = Objects.requireNonNull(key);
        this.labelProperty = Objects.requireNonNull(labelProperty);
        // All three arguments are required; a null fails construction.
        this.filterType = Objects.requireNonNull(filterType);
    }

    protected String getLabelProperty() {
        return labelProperty;
    }

    protected abstract String getValueLabelProperty(String valueKey);

    protected abstract Collection<T> getPossibleValues();

    protected abstract String toValueKey(T value);

    protected abstract Set<T> fromQuery(Set<String> filterValues);

    @Override
    public String getFilterKey() {
        return key;
    }

    @Override
    public Filter getFilter(final MessageSourceAccessor messageSourceAccessor) {
        Objects.requireNonNull(messageSourceAccessor);

        return new Filter(getFilterKey(), messageSourceAccessor.getMessage(getLabelProperty()), filterType);
    }

    @Override
    public Set<FilterValue> getValues(final Void filterContext, final String searchQuery,
            final MessageSourceAccessor messageSourceAccessor) {
        Objects.requireNonNull(messageSourceAccessor);

        // Context and search query are ignored; the LinkedHashSet keeps the order of
        // getPossibleValues, so boolean filters list true before false.
        return getPossibleValues().stream().map(this::toValueKey)
                .map(valueKey -> new FilterValue(valueKey,
                        messageSourceAccessor.getMessage(getValueLabelProperty(valueKey))))
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    @Override
    public Set<T> fromQuery(final SetMultimap<String, String> filters) {
        Objects.requireNonNull(filters);

        Set<T> result = Collections.emptySet();

        // A missing key yields an empty set rather than null, so absent filters return the empty
        // result without calling the subclass.
        final Set<String> values = filters.get(getFilterKey());

        if (!values.isEmpty()) {
            result = fromQuery(values);
        }

        return result;
    }

    @Override
    public Optional<T> fromQueryForSingleValue(final SetMultimap<String, String> filters) {
        Objects.requireNonNull(filters);

        Optional<T> result = Optional.empty();

        final Set<String> values = filters.get(getFilterKey());

        if (!values.isEmpty()) {
            // Parses through the multimap overload; if the values yield two distinct results, such
            // as "true" and "false", the size check fails and the result stays empty rather than
            // picking one.
            final Set<T> filterValues = fromQuery(filters);

            if (filterValues.size() == 1) {
                // Reached when parsing collapses the input to one value, for example "7" and "07"
                // giving 7; ofNullable tolerates a null produced by a subclass parser.
                result = Optional.ofNullable(filterValues.iterator().next());
            }
        }

        return result;
    }

    @Override
    public Optional<AppliedFilter> getApplied(final Void filterContext, final MessageSourceAccessor messageSourceAccessor,
            final Collection<T> applied) {
        Objects.requireNonNull(messageSourceAccessor);
        Objects.requireNonNull(applied);

        AppliedFilter result = null;

        if (!applied.isEmpty()) {
            // Unlike getValues this collects into an unordered set, so the order of the applied
            // collection is not kept; values with the same key and label merge.
            final Set<FilterValue> selected = applied.stream().map(this::toValueKey)
                    .map(valueKey -> new FilterValue(valueKey,
                            messageSourceAccessor.getMessage(getValueLabelProperty(valueKey))))
                    .collect(Collectors.toSet());

            result = new AppliedFilter(getFilterKey(), messageSourceAccessor.getMessage(getLabelProperty()), selected);
        }

        return Optional.ofNullable(result);
    }

    @Override
    public Optional<AppliedFilter> getAppliedForSingleValue(final Void filterContext, final MessageSourceAccessor messageSourceAccessor,
            final Optional<T> applied) {
        Objects.requireNonNull(messageSourceAccessor);
        Objects.requireNonNull(applied);

        AppliedFilter result = null;

        if (applied.isPresent()) {
            final String valueKey = toValueKey(applied.get());
            final FilterValue selected = new FilterValue(valueKey, messageSourceAccessor.getMessage(getValueLabelProperty(valueKey)));

            // Wraps the one selected value in an immutable single-element set, giving the same
            // shape as the multi-value result.
            result = new AppliedFilter(getFilterKey(), messageSourceAccessor.getMessage(getLabelProperty()), Set.of(selected));
        }

        return Optional.ofNullable(result);
    }

    public <C> IFilterHandler<T, C> ignoringContext() {
        // Maps any outer context to null, the only value Void can hold, so behavior is unchanged
        // while the handler accepts context type C.
        return new FilterHandlerAdapter<>(this, context -> null);
    }
}
