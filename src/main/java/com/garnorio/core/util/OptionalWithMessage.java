/*
 * Immutable holder that pairs a Guava Optional value with an optional explanatory message,
 * typically to say why the value is absent. Instances are built only through the static factories.
 * The accessors hand on to the two wrapped Optionals, so get() and getMessage() throw Guava's
 * IllegalStateException when the part they read is absent. Check isPresent() and
 * isMessagePresent() first.
 */
package com.garnorio.core.util;

import com.google.common.base.Objects;
import com.google.common.base.Optional;

public final class OptionalWithMessage<T> {
    private final Optional<T> optional;
    private final Optional<String> message;

    private OptionalWithMessage(final Optional<T> optional) {
        this.optional = optional;
        this.message = Optional.absent();
    }

    /**
     * A null message is stored as absent, so isMessagePresent() is false even after using the
     * constructor that takes a message.
     */
    private OptionalWithMessage(final Optional<T> optional, final String message) {
        this.optional = optional;
        this.message = Optional.fromNullable(message);
    }

    public static <T> OptionalWithMessage<T> absent() {
        return new OptionalWithMessage<T>(Optional.<T> absent());
    }

    public static <T> OptionalWithMessage<T> absentWithMessage(final String message) {
        return new OptionalWithMessage<T>(Optional.<T> absent(), message);
    }

    /**
     * Guava's Optional.of rejects null with NullPointerException; use
     * wrap(Optional.fromNullable(x)) for values that may be null.
     */
    public static <T> OptionalWithMessage<T> of(final T reference) {
        return new OptionalWithMessage<T>(Optional.of(reference));
    }

    public static <T> OptionalWithMessage<T> wrap(final Optional<T> optional) {
        return new OptionalWithMessage<T>(optional);
    }

    /**
     * The value may be present and still carry a message; the two parts are independent.
     */
    public static <T> OptionalWithMessage<T> wrap(final Optional<T> optional, final String message) {
        return new OptionalWithMessage<T>(optional, message);
    }

    public boolean isPresent() {
        return this.optional.isPresent();
    }

    public T get() {
        return this.optional.get();
    }

    public boolean isMessagePresent() {
        return this.message.isPresent();
    }

    public String getMessage() {
        return this.message.get();
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .omitNullValues()
                .add("Optional", optional)
                .add("Message", message)
                .toString();
    }
}
