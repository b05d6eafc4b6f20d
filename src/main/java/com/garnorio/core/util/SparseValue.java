/*
 * Models three states with a nested Optional: absent (outer empty), present but null (outer
 * holding an empty Optional), and present with a value. Instances come only from empty() and of().
 * get and getOrElse throw NoSuchElementException when absent, while orElse and orElseOptional fall
 * back to the default instead.
 */
package com.garnorio.core.util;

import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import javax.annotation.Nullable;

/**
 * Generic class that represents a value that can be sparsely set and contain a nullable value.
 *
 *
 */
public final class SparseValue<T> {

    private final Optional<Optional<T>> value;

    private SparseValue(Optional<Optional<T>> value) {
        this.value = Objects.requireNonNull(value);
    }

    public boolean isPresent() {
        return value.isPresent();
    }

    public Optional<T> get() {
        return value.orElseThrow(() -> new NoSuchElementException("Calling get on a not present sparse value is unsupported."));
    }

    @Nullable
    public T getOrElse(@Nullable T defaultValue) {
        if (!isPresent()) {
            throw new NoSuchElementException("Calling getOrElse on a not present sparse value is unsupported.");
        }
        return value.get().orElse(defaultValue);
    }

    public Optional<T> orElseOptional(@Nullable T defaultValue) {
        Optional<T> optionalDefaultValue = Optional.ofNullable(defaultValue);
        // A present null stays empty and ignores the default: of(null).orElseOptional("x") is
        // empty, but empty().orElseOptional("x") holds "x".
        return value.orElse(optionalDefaultValue);
    }

    public T orElse(@Nullable T defaultValue) {
        // Unlike orElseOptional, the default is used both when absent and when present but null.
        return value.map(value -> value.orElse(defaultValue)).orElse(defaultValue);
    }

    public static <S> SparseValue<S> empty() {
        return new SparseValue<>(Optional.empty());
    }

    public static <S> SparseValue<S> of(@Nullable S value) {
        return new SparseValue<>(Optional.of(Optional.ofNullable(value)));
    }

    public void ifPresent(Consumer<? super T> consumer) {
        Objects.requireNonNull(consumer, "Consumer must not be null");
        // The consumer runs only when the value is present and non-null.
        if (isPresent()) {
            get().ifPresent(input -> consumer.accept(input));
        }
    }
}
