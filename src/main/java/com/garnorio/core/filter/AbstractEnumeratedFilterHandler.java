/*
 * Filter handler over all constants of an enum: every constant is offered, its lower-case name is
 * its query key, and its label property is made by inserting that key into a MessageFormat
 * pattern. Query values match constant names case-insensitively, and names that match no constant
 * are dropped rather than rejected.
 */
package com.garnorio.core.filter;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * {@link IFilterHandler} base class for enumerated filters.
 *
 * @param <T>
 *            Type of enumeration.
 */
public abstract class AbstractEnumeratedFilterHandler<T extends Enum<T>> extends AbstractSimpleFilterHandler<T> {
    private final String valuePropertyPattern;

    private final Class<T> enumClass;

    protected AbstractEnumeratedFilterHandler(final Class<T> enumClass, final String key, final String labelProperty,
            final String valuePropertyPattern) {
        // Defaults the filter type to STATIC.
        this(enumClass, key, labelProperty, valuePropertyPattern, FilterType.STATIC);
    }

    protected AbstractEnumeratedFilterHandler(final Class<T> enumClass, final String key, final String labelProperty,
            final String valuePropertyPattern, final FilterType filterType) {
        super(key, labelProperty, filterType);
        this.valuePropertyPattern = Objects.requireNonNull(valuePropertyPattern);
        this.enumClass = enumClass;
    }

    protected T toValue(final String value) {
        // Upper-cases before lookup, so "active" resolves a constant named ACTIVE; a name with no
        // matching constant makes Enum.valueOf throw IllegalArgumentException.
        return Enum.valueOf(this.enumClass, value.toUpperCase());
    }

    @Override
    protected Collection<T> getPossibleValues() {
        return Arrays.asList(enumClass.getEnumConstants());
    }

    @Override
    protected String getValueLabelProperty(final String valueKey) {
        Objects.requireNonNull(valueKey);

        // With pattern "filter.status.{0}" and key "active" this yields "filter.status.active";
        // single quotes in the pattern act as MessageFormat escapes.
        return MessageFormat.format(valuePropertyPattern, valueKey);
    }

    @Override
    protected String toValueKey(final T value) {
        Objects.requireNonNull(value);

        return value.name().toLowerCase();
    }

    @Override
    protected Set<T> fromQuery(final Set<String> filterValues) {
        Objects.requireNonNull(filterValues);
        // Names are upper-cased and checked against valid names before toValue, so unknown input
        // such as "bogus" is skipped instead of throwing, and "ACTIVE" and "active" merge into one
        // constant.
        return filterValues.stream().map(String::toUpperCase).filter(getValidValues()::contains).map(this::toValue)
                .collect(Collectors.toSet());
    }

    private Set<String> getValidValues() {
        // Built from getPossibleValues, so a subclass that narrows the possible values also
        // narrows what queries accept; the method reference above evaluates this once per
        // fromQuery call.
        return getPossibleValues().stream().map(Enum::name).collect(Collectors.toSet());
    }
}
