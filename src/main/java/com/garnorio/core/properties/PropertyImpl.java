/*
 * Holds one property's name, its value read at construction and its default, all fixed for the
 * life of the object. Callbacks are stored in a copy-on-write list, which this class only adds to
 * and removes from.
 */
package com.garnorio.core.properties;

import com.garnorio.core.properties.api.Property;
import com.garnorio.core.properties.api.PropertyCallback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A property value read once, with its default and the callbacks registered on it.
 */
public class PropertyImpl<T> implements Property<T> {
    private final String name;

    private final T value;

    private final T defaultValue;

    /**
     * A copy-on-write list lets callbacks be added or removed while other threads iterate over it.
     * The same callback may be added more than once.
     */
    private final List<PropertyCallback> callbacks = new CopyOnWriteArrayList<>();

    public PropertyImpl(final String name, final T value, final T defaultValue) {
        this.name = name;
        this.value = value;
        this.defaultValue = defaultValue;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public T getValue() {
        return value;
    }

    @Override
    public T getDefaultValue() {
        return defaultValue;
    }

    @Override
    public void addCallback(final PropertyCallback callback) {
        callbacks.add(callback);
    }

    @Override
    public boolean removeCallback(final PropertyCallback callback) {
        // Removes only the first matching entry, found by equals, and reports whether one was
        // found.
        return callbacks.remove(callback);
    }
}
