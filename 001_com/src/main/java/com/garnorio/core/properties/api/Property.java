/*
 * Read-only view of a named setting: current value and fallback default.
 */
package com.garnorio.core.properties.api;

public interface Property<T> {
    public String getName();

    public T getValue();

    public T getDefaultValue();
}
