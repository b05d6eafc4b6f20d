/*
 * Pairs an asset key with a non-null value. The generic factory ties the value's type to the key's
 * type at compile time. The two package-level functions pull out key and value when Asset indexes
 * a list of attributes into its map.
 */
package com.garnorio.scanframework;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;

/**
 * Represents a single asset attribute.
 */
public final class AssetAttribute
{
    private static final Function<AssetAttribute, Asset.Key<?>> TO_KEY = new Function<AssetAttribute, Asset.Key<?>>()
    {
        @Override
        public Asset.Key<?> apply(final AssetAttribute attribute)
        {
            return attribute.key();
        }
    };

    private static final Function<AssetAttribute, Object> TO_VALUE = new Function<AssetAttribute, Object>()
    {
        @Override
        public Object apply(final AssetAttribute attribute)
        {
            return attribute.get();
        }
    };

    private final Asset.Key<?> key;
    private final Object value;

    private <V> AssetAttribute(final Asset.Key<V> key, final V value)
    {
        this.key = Preconditions.checkNotNull(key);
        // Null values are rejected, so an asset built from attributes never stores null, and a
        // null from Asset.get means the key is absent.
        this.value = Preconditions.checkNotNull(value);
    }

    public static <V> AssetAttribute of(final Asset.Key<V> key, final V value)
    {
        return new AssetAttribute(key, value);
    }

    /**
     * Shared stateless functions used by Asset with uniqueIndex and transformValues.
     */
    static Function<AssetAttribute, Asset.Key<?>> toKey()
    {
        return TO_KEY;
    }

    static Function<AssetAttribute, Object> toValue()
    {
        return TO_VALUE;
    }

    public Asset.Key<?> key()
    {
        return key;
    }

    /** Retrieves the value for this asset attribute */
    public Object get()
    {
        return value;
    }

    @Override
    public String toString()
    {
        // For example, a key named "size" with value 42 prints "size=42".
        return key() + "=" + get();
    }
}
