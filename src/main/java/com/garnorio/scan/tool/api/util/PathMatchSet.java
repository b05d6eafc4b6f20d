/*
 * Keeps an immutable copy of named string matches and reads them back as String, UUID, Long or
 * Integer Optionals, which are empty when the key is absent; a null map gives an empty set.
 * Equality, hashing and text all go through asMap copies.
 */
package com.garnorio.scan.tool.api.util;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Captures the matching path information.
 */
public final class PathMatchSet {
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    private final Map<String, String> matches;

    public PathMatchSet(@Nullable final Map<String, String> matches) {
        // ImmutableMap.copyOf throws NullPointerException on a null key or value, and later
        // changes to the caller's map do not reach this copy.
        this.matches = ImmutableMap.copyOf(matches != null ? matches : Collections.emptyMap());
    }

    public Optional<String> getString(final String key) {
        Objects.requireNonNull(key);
        return Optional.ofNullable(matches.get(key));
    }

    public Optional<UUID> getUUID(final String key) {
        Objects.requireNonNull(key);
        // A malformed UUID is logged and gives empty, because toUUID returns null and Optional.map
        // turns null into empty.
        return getString(key).map(this::toUUID);
    }

    public Optional<Long> getLong(final String key) {
        Objects.requireNonNull(key);
        // Unlike getUUID, a non-numeric value such as "abc" throws NumberFormatException instead
        // of giving empty; "42" gives 42.
        return Optional.ofNullable(matches.get(key)).map(Long::valueOf);
    }

    public Optional<Integer> getInteger(final String key) {
        Objects.requireNonNull(key);
        // A value outside int range, such as "3000000000", also throws NumberFormatException.
        return Optional.ofNullable(matches.get(key)).map(Integer::valueOf);
    }

    public Map<String, String> asMap() {
        // The returned map is a fresh mutable copy, so edits to it leave this set unchanged.
        return new HashMap<>(matches);
    }

    public boolean isEmpty() {
        return matches.isEmpty();
    }

    @Nullable
    private UUID toUUID(final String value) {
        Objects.requireNonNull(value);
        UUID result = null;
        try {
            result = Optional.ofNullable(value).map(UUID::fromString).orElse(null);
        } catch (final IllegalArgumentException e) {
            logger.error("Unable to parse UUID", e);
        }
        return result;
    }

    @Override
    public int hashCode() {
        return Objects.hash(asMap());
    }

    @Override
    public boolean equals(@Nullable final Object obj) {
        boolean result = false;
        if (obj instanceof PathMatchSet) {
            final PathMatchSet compare = (PathMatchSet) obj;
            result = Objects.equals(compare.asMap(), asMap());
        }
        return result;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass())
                .omitNullValues()
                .add("matches", asMap())
                .toString();
    }
}
