/*
 * Filter handler for long values, typed DYNAMIC, with no predefined options, so the listing is
 * empty and no label lookups happen. Values are written with Long.toString and read back with
 * Long.parseLong.
 */
package com.garnorio.core.filter;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.context.support.MessageSourceAccessor;

/**
 * {@link IFilterHandler} base class for numeric (long) filters.
 *
 */
public abstract class AbstractLongFilterHandler extends AbstractSimpleFilterHandler<Long> {
    protected AbstractLongFilterHandler(final String key, final String labelProperty) {
        super(key, labelProperty, FilterType.DYNAMIC);
    }

    @Override
    protected Collection<Long> getPossibleValues() {
        return Collections.emptySet();
    }

    @Override
    public Set<FilterValue> getValues(final Void filterContext, final String searchQuery,
            final MessageSourceAccessor messageSourceAccessor) {
        return Collections.emptySet();
    }

    @Override
    protected String toValueKey(final Long value) {
        Objects.requireNonNull(value);

        return value.toString();
    }

    @Override
    protected Set<Long> fromQuery(final Set<String> filterValues) {
        Objects.requireNonNull(filterValues);

        // Text that is not a number or exceeds the long range, such as "abc" or
        // "9223372036854775808", throws NumberFormatException out of this method; "7" and "07"
        // both parse to 7 and merge into one entry.
        return filterValues.stream().map(Long::parseLong).collect(Collectors.toSet());
    }
}
