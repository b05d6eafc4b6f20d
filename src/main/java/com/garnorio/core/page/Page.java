package com.garnorio.core.page;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

/**
 * One page of results: the items of the page and the total number of results over all pages.
 */
public class Page<T> {
    private final int totalCount;

    private final List<T> items;

    @JsonCreator
    public Page(@JsonProperty("totalCount") final int totalCount, @JsonProperty("items") final List<T> items) {
        this.totalCount = totalCount;
        this.items = items;
    }

    public static <T> Page<T> emptyPage(final int totalCount) {
        return new Page<T>(totalCount, Collections.<T> emptyList());
    }

    public int getTotalCount() {
        return totalCount;
    }

    public List<T> getItems() {
        return items;
    }
}
