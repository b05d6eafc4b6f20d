/*
 * Immutable pair of a field name and a sort direction, with equality based on both values.
 */
package com.garnorio.core.page;

import java.util.Objects;

/**
 * A sort field with its direction.
 */
public class SortDescriptor {
    private final String sortField;

    private final boolean ascending;

    public SortDescriptor(final String sortField, final boolean ascending) {
        this.sortField = sortField;
        this.ascending = ascending;
    }

    public String getSortField() {
        return sortField;
    }

    public boolean isAscending() {
        return ascending;
    }

    @Override
    public boolean equals(final Object obj) {
        if (!(obj instanceof SortDescriptor)) {
            return false;
        }
        final SortDescriptor other = (SortDescriptor) obj;
        // Objects.equals treats two null fields as equal, so a descriptor with a null field still
        // compares without error.
        return ascending == other.ascending && Objects.equals(sortField, other.sortField);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sortField, ascending);
    }

    @Override
    public String toString() {
        // For example, ("name", true) gives "name asc", and a null field with false gives "null
        // desc".
        return sortField + (ascending ? " asc" : " desc");
    }
}
