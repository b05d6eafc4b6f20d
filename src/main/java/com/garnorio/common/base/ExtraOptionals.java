package com.garnorio.common.base;

import java.util.Optional;
import java.util.function.Supplier;

/**
 * Helpers for {@link Optional}.
 */
public final class ExtraOptionals {
    private ExtraOptionals() {
    }

    /**
     * Returns the first optional if it holds a value, otherwise the one the supplier gives.
     */
    public static <T> Optional<T> or(Optional<T> first, Supplier<Optional<T>> second) {
        return first.isPresent() ? first : second.get();
    }
}
