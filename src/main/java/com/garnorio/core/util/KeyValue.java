/*
 * Holds one key and one value in final fields set by the constructor; nothing checks either for
 * null.
 */
package com.garnorio.core.util;

/**
 * An immutable key and value pair.
 */
public class KeyValue<K, V> {
    private final K key;

    private final V value;

    public KeyValue(final K key, final V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }
}
