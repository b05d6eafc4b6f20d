/*
 * Filter handler for boolean values that offers true and false as its options, in that order, and
 * maps them to and from lower-case query keys. Subclasses pass the key, label property and filter
 * type, and still supply the message key for each value's label.
 */
package com.garnorio.core.filter;

import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * {@link IFilterHandler} base class for boolean filters.
 *
 */
public abstract class AbstractBooleanFilterHandler extends AbstractSimpleFilterHandler<Boolean> {
    private static final Collection<Boolean> POSSIBLE_VALUES = Arrays.asList(Boolean.TRUE, Boolean.FALSE);

    protected AbstractBooleanFilterHandler(final String key, final String labelProperty, final FilterType filterType) {
        super(key, labelProperty, filterType);
    }

    @Override
    protected Collection<Boolean> getPossibleValues() {
        return POSSIBLE_VALUES;
    }

    @Override
    protected String toValueKey(final Boolean value) {
        Objects.requireNonNull(value);

        // Produces "true" or "false", which are the keys shown in listings and expected back in
        // queries.
        return value.toString().toLowerCase();
    }

    @Override
    protected Set<Boolean> fromQuery(final Set<String> filterValues) {
        Objects.requireNonNull(filterValues);

        // Boolean.parseBoolean yields true only for a case-insensitive "true" and false for any
        // other text, so unknown input never fails; {"yes", "TRUE"} becomes {false, true}.
        return filterValues.stream().map(Boolean::parseBoolean).collect(Collectors.toSet());
    }

}
