package com.garnorio.core.util;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * ISink backed by a growing ArrayList that keeps every value put, in insertion order, including
 * nulls and duplicates.
 */
public class Sink<T> implements ISink<T> {
    private final List<T> list = Lists.newArrayList();

    /**
     * Returns this same sink, narrowed to Sink, so chained calls can still reach getList().
     */
    @Override
    public Sink<T> put(final T t) {
        list.add(t);
        return this;
    }

    /**
     * Hands out the live internal list rather than a copy, so later puts show up in it and changes
     * made by the caller change the sink.
     */
    public List<T> getList() {
        return list;
    }
}
