/*
 * Filter handler for DateTimeArrow values, always typed STATIC_DATE, with no predefined options,
 * so selectable values come only from what the query carries. A value becomes its key through
 * toString and is read back through DateTimeArrow.parse.
 */
package com.garnorio.core.filter;

import com.garnorio.core.util.DateTimeArrow;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.context.support.MessageSourceAccessor;

/**
 * {@link IFilterHandler} base class for dates filters.
 *
 */
public abstract class AbstractDateFilterHandler extends AbstractSimpleFilterHandler<DateTimeArrow> {
    protected AbstractDateFilterHandler(final String key, final String labelProperty) {
        super(key, labelProperty, FilterType.STATIC_DATE);
    }

    @Override
    protected Collection<DateTimeArrow> getPossibleValues() {
        return Collections.emptySet();
    }

    @Override
    public Set<FilterValue> getValues(final Void filterContext, final String searchQuery,
            final MessageSourceAccessor messageSourceAccessor) {
        // Overrides the inherited listing so no label lookups happen; the result is empty for any
        // context or search query.
        return Collections.emptySet();
    }

    @Override
    protected String toValueKey(final DateTimeArrow value) {
        Objects.requireNonNull(value);

        return value.toString();
    }

    @Override
    protected Set<DateTimeArrow> fromQuery(final Set<String> filterValues) {
        Objects.requireNonNull(filterValues);

        // Each query string is parsed on its own, and strings that parse to equal values merge
        // into one set entry.
        return filterValues.stream().map(DateTimeArrow::parse).collect(Collectors.toSet());
    }

}
