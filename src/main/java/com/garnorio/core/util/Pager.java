/*
 * Holds a validated offset, limit and non-empty list of sort descriptors, and slices an in-memory
 * collection into a Page by skipping offset items and keeping at most limit of them. page() does
 * not reorder anything, so callers pass items already in the order the sort list describes.
 * Equality, hash code and string form all use the three fields.
 */
package com.garnorio.core.util;

import static com.google.common.base.Preconditions.checkArgument;
import static java.util.Objects.requireNonNull;

import com.garnorio.core.page.Page;
import com.garnorio.core.page.SortDescriptor;
import com.google.common.base.MoreObjects;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public class Pager {
    private final int offset;

    private final int limit;

    private final List<SortDescriptor> sort;

    public Pager(int offset, int limit, SortDescriptor requiredSort, SortDescriptor... sort) {
        // Lists.asList puts requiredSort first, then the varargs, so the list is never empty; a
        // null requiredSort still gets through here and is rejected by the null-entry check.
        this(offset, limit, Lists.asList(requiredSort, sort));
    }

    public Pager(int offset, int limit, List<SortDescriptor> sort) {
        checkArgument(offset >= 0, "Offset must be 0 or greater");
        checkArgument(limit >= 0, "Limit must be 0 or greater");
        requireNonNull(sort);
        checkArgument(!sort.isEmpty(), "At least one sort must be provided for a stable paged result");
        checkArgument(!sort.stream().anyMatch(Objects::isNull), "Sort cannot contain null entries");

        this.offset = offset;
        this.limit = limit;
        // Repeated descriptors are dropped by SortDescriptor equality, keeping the first
        // occurrence and its position, so [a, b, a] is stored as [a, b].
        this.sort = sort.stream().distinct().collect(Collectors.toList());
    }

    public int getOffset() {
        return offset;
    }

    public int getLimit() {
        return limit;
    }

    public List<SortDescriptor> getSort() {
        return sort;
    }

    public <T> Page<T> page(Collection<T> items) {
        requireNonNull(items);
        // The total is the full collection size: 25 items with offset 20 and limit 10 give a page
        // of 5 items reporting a total of 25.
        return page(items, items.size());
    }

    /**
     * totalCount is passed through as given and is not compared with items.size().
     */
    public <T> Page<T> page(Collection<T> items, int totalCount) {
        requireNonNull(items);
        checkArgument(totalCount >= 0, "Total count may not be negative");

        // An offset past the end, or a limit of 0, yields an empty item list rather than an error.
        List<T> pagedItems = items
                .stream()
                .skip(getOffset())
                .limit(getLimit())
                .collect(Collectors.toList());

        return new Page<>(totalCount, pagedItems);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getOffset(), getLimit(), getSort());
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        boolean result = false;

        if (obj instanceof Pager) {
            Pager compare = (Pager) obj;
            result = Objects.equals(compare.getOffset(), getOffset())
                    && Objects.equals(compare.getLimit(), getLimit())
                    && Objects.equals(compare.getSort(), getSort());
        }

        return result;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass())
                .omitNullValues()
                .add("offset", getOffset())
                .add("limit", getLimit())
                .add("sort", getSort())
                .toString();
    }

    /**
     * Gets a pager that defines max bounds. Offset = 0, Limit = max int
     *
     * @param requiredSort At least one sort is required for sorting the result
     * @param sort          Optional sorts for sorting the results
     * @return pager
     */
    public static Pager getMaxBounds(SortDescriptor requiredSort, SortDescriptor... sort) {
        // No Collection size can exceed Integer.MAX_VALUE, so this limit never truncates a page.
        return new Pager(0, Integer.MAX_VALUE, requiredSort, sort);
    }
}
