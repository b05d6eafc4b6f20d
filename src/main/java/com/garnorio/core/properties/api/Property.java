package com.garnorio.core.properties.api;

public interface Property<T> {
    public String getName();

    public T getValue();

    public T getDefaultValue();

    /**
     * Registers a callback on this property.
     */
    public void addCallback(PropertyCallback callback);

    /**
     * @return {@code true} if the specified callback was removed; otherwise {@code false}
     */
    public boolean removeCallback(PropertyCallback callback);
}
