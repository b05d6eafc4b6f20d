/*
 * Describes one filter for display: its query key, a label already resolved from a message source,
 * and its FilterType. Handlers build it in getFilter. All fields are required non-null and fixed
 * after construction. Equality, hashing and toString use all three, so two filters sharing a key
 * but differing in type are unequal.
 */
package com.garnorio.core.filter;

import com.google.common.base.MoreObjects;

import java.util.Objects;

import javax.annotation.Nullable;

/**
 * Metadata about an individual filter.
 *
 */
public class Filter {
    private final String queryKey;

    private final String label;

    private final FilterType filterType;

    public Filter(final String queryKey, final String label, final FilterType filterType) {
        this.queryKey = Objects.requireNonNull(queryKey);
        this.label = Objects.requireNonNull(label);
        // Null for any of the three arguments fails construction with NullPointerException.
        this.filterType = Objects.requireNonNull(filterType);
    }

    public String getQueryKey() {
        return queryKey;
    }

    public String getLabel() {
        return label;
    }

    public FilterType getFilterType() {
        return filterType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(getQueryKey(), getLabel(), getFilterType());
    }

    @Override
    public boolean equals(@Nullable final Object obj) {
        boolean result = false;

        if (obj instanceof Filter) {
            final Filter compare = (Filter) obj;
            // FilterType is an enum, so this comparison is by constant identity.
            result = Objects.equals(compare.getQueryKey(), getQueryKey())
                    && Objects.equals(compare.getLabel(), getLabel())
                    && Objects.equals(compare.getFilterType(), getFilterType());
        }

        return result;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass()).omitNullValues().add("queryKey", getQueryKey())
                .add("label", getLabel()).add("filterType", getFilterType()).toString();
    }
}
