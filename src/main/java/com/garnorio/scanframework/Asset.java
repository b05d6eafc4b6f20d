/*
 * Holds typed attribute values looked up by Key. Each key carries its value type as a TypeToken,
 * taken from its subclass's generic argument. Values are checked against that type when read, so a
 * wrong stored type fails with ClassCastException at get, not when it is stored. Assets are built
 * from AssetAttribute lists and extended by copying into a new asset.
 */
package com.garnorio.scanframework;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Represents an asset to be managed.
 */
public final class Asset
{
    public static abstract class Key<V>
    {
        private final String name;
        private final TypeToken<V> type;

        public Key(final String name)
        {
            this.name = Preconditions.checkNotNull(name);
            // The anonymous TypeToken resolves V against getClass(), so each key must be a
            // subclass with a concrete type argument, e.g. new Key<Long>("size") {}.
            this.type = new TypeToken<V>(getClass()) {};
        }

        /** Retrieves the type of values associated with the key */
        public final TypeToken<V> type()
        {
            return type;
        }

        private V cast(final Object value)
        {
            // Only the raw class is checked, so for a Key<List<String>> any List passes.
            if (value == null || type.getRawType().isInstance(value))
                return (V) value;
            else
                throw new ClassCastException(value.getClass().getName() + " != " + type);
        }

        @Override
        public String toString()
        {
            return name;
        }
    }

    private final Map<Key<?>, Object> values;

    private Asset(final Iterable<AssetAttribute> attributes)
    {
        // uniqueIndex throws IllegalArgumentException if two attributes share a key.
        // transformValues gives a view that calls get on each lookup.
        values = Maps.transformValues(Maps.uniqueIndex(attributes, AssetAttribute.toKey()), AssetAttribute.toValue());
    }

    private Asset(final Map<Key<?>, Object> values)
    {
        this.values = ImmutableMap.copyOf(values);
    }

    public static Asset from(final Iterable<AssetAttribute> attributes)
    {
        return new Asset(attributes);
    }

    public Asset with(final Iterable<AssetAttribute> additionalAttributes)
    {
        // A later attribute replaces any existing value, or an earlier one in the same list, that
        // has the same key.
        final Map<Key<?>, Object> values = new HashMap<>(this.values);
        for (final AssetAttribute attribute : additionalAttributes)
            values.put(attribute.key(), attribute.get());
        return new Asset(values);
    }

    public @Nullable <T> T get(final Key<T> key)
    {
        return key.cast(values.get(key));
    }

    public long get(final Key<? extends Number> key, final long defaultValue)
    {
        final Number value = get(key);
        // A missing key gives the default; a present value is truncated by longValue, e.g. Double
        // 2.9 gives 2.
        return value != null ? value.longValue() : defaultValue;
    }

    public boolean check(final Key<Boolean> key)
    {
        final Boolean value = get(key);
        // An absent value counts as false.
        return value != null && value;
    }

    @Override
    public String toString()
    {
        return values.toString();
    }
}
