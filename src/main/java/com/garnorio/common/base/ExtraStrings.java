package com.garnorio.common.base;

import java.util.Optional;

import javax.annotation.Nullable;

/**
 * Helpers for strings.
 */
public final class ExtraStrings {
    private ExtraStrings() {
    }

    /**
     * Returns the string without the given suffix, or the string itself if it does not end with it.
     */
    @Nullable
    public static String removeSuffix(@Nullable String value, String suffix) {
        return value != null && value.endsWith(suffix) ? value.substring(0, value.length() - suffix.length()) : value;
    }

    /**
     * An optional of the string, empty for null or "".
     */
    public static Optional<String> ofEmpty(@Nullable String value) {
        return value == null || value.isEmpty() ? Optional.empty() : Optional.of(value);
    }
}
