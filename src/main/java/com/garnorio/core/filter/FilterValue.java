/*
 * Holds one selectable or selected filter option, or a labelled group of options. The first
 * constructor makes a leaf with a query value, a label and no children. The second makes a group
 * without a query value, and every child must be a leaf, so grouping goes only one level deep.
 * Equality, hashing and toString cover the query value, the label and the children.
 */
package com.garnorio.core.filter;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;

/**
 * Represents a selected (or selectable) value for a filter.
 *
 */
public class FilterValue {
    private final Optional<String> queryValue;

    private final String label;

    // used to store grouped applied values
    private final List<FilterValue> values;

    public FilterValue(final String queryValue, final String label) {
        // requireNonNull before Optional.of ensures every leaf has a present query value.
        this.queryValue = Optional.of(Objects.requireNonNull(queryValue));
        this.label = Objects.requireNonNull(label);
        // Leaves get an immutable empty list, so callers can iterate children without a null
        // check.
        this.values = Collections.emptyList();
    }

    public FilterValue(final String label, final List<FilterValue> selected) {
        this.queryValue = Optional.empty();
        this.label = Objects.requireNonNull(label);
        this.values = Objects.requireNonNull(selected);
        // Each child must be a leaf; nesting a group inside a group fails with
        // IllegalArgumentException because the inner group has an empty query value, while an
        // empty list passes since allMatch on no elements is true.
        Preconditions.checkArgument(values.stream().allMatch(v -> v.getQueryValue().isPresent()),
                "Applied values are only expected to be grouped at one level");
    }

    public Optional<String> getQueryValue() {
        return queryValue;
    }

    public String getLabel() {
        return label;
    }

    public List<FilterValue> getValues() {
        return values;
    }

    @Override
    public int hashCode() {
        return Objects.hash(getQueryValue(), getLabel(), getValues());
    }

    @Override
    public boolean equals(@Nullable final Object obj) {
        boolean result = false;

        if (obj instanceof FilterValue) {
            final FilterValue compare = (FilterValue) obj;
            // Comparing the Optionals separates a group from a leaf with the same label.
            result = Objects.equals(compare.getQueryValue(), getQueryValue())
                    && Objects.equals(compare.getLabel(), getLabel()) && Objects.equals(compare.getValues(), getValues());
        }

        return result;
    }

    @Override
    public String toString() {
        // The query value prints as an Optional wrapper, and omitNullValues drops nothing here
        // because no field can be null.
        return MoreObjects.toStringHelper(getClass()).omitNullValues().add("queryValue", getQueryValue())
                .add("label", getLabel()).add("values", getValues()).toString();
    }
}
