/*
 * Pairs a filter's query key and resolved label with the set of selected FilterValues; the
 * handlers' getApplied methods build it. All three fields must be non-null, and the selected set
 * is stored by reference. Because equality and hashing read that set, changes made to it through
 * any reference also change them. toString covers all three fields.
 */
package com.garnorio.core.filter;

import com.google.common.base.MoreObjects;

import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * {@link Filter} with applied values.
 *
 */
public class AppliedFilter {
    private final String queryKey;

    private final String label;

    private final Set<FilterValue> selected;

    public AppliedFilter(final String queryKey, final String label, final Set<FilterValue> selected) {
        this.queryKey = Objects.requireNonNull(queryKey);
        this.label = Objects.requireNonNull(label);
        // An empty selection is allowed; only null is rejected.
        this.selected = Objects.requireNonNull(selected);
    }

    public String getQueryKey() {
        return queryKey;
    }

    public String getLabel() {
        return label;
    }

    public Set<FilterValue> getSelected() {
        return selected;
    }

    @Override
    public int hashCode() {
        return Objects.hash(getQueryKey(), getLabel(), getSelected());
    }

    @Override
    public boolean equals(@Nullable final Object obj) {
        boolean result = false;

        if (obj instanceof AppliedFilter) {
            final AppliedFilter compare = (AppliedFilter) obj;
            // Two applied filters are equal when key, label and selected values all match,
            // whichever handler produced them.
            result = Objects.equals(compare.getQueryKey(), getQueryKey())
                    && Objects.equals(compare.getLabel(), getLabel())
                    && Objects.equals(compare.getSelected(), getSelected());
        }

        return result;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass()).omitNullValues().add("queryKey", getQueryKey())
                .add("label", getLabel()).add("selected", getSelected()).toString();
    }
}
