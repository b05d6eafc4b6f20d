package com.garnorio.core.util;

import com.google.common.base.MoreObjects;

import java.util.NoSuchElementException;
import java.util.Optional;

/**
 * An Optional-like value that may also carry a message, independently of whether a value is
 * present.
 */
public final class OptionalWithMessage<T> {
	private final Optional<T> optional;
	private final Optional<String> message;

	private OptionalWithMessage(Optional<T> optional) {
		this.optional = optional;
		this.message = Optional.empty();
	}

	/**
	 * A null message is stored as an absent message.
	 */
	private OptionalWithMessage(Optional<T> optional, String message) {
		this.optional = optional;
		this.message = Optional.ofNullable(message);
	}

	/**
	 * Returns an {@link OptionalWithMessage} with no contained reference or message.
	 */
	public static <T> OptionalWithMessage<T> absent() {
		return new OptionalWithMessage<>(Optional.empty());
	}

	/**
	 * Returns an {@link OptionalWithMessage} with no contained reference and the specified message
	 */
	public static <T> OptionalWithMessage<T> absentWithMessage(String message) {
		return new OptionalWithMessage<>(Optional.empty(), message);
	}

	/**
	 * Returns an {@link OptionalWithMessage} with the specified reference.
	 */
	public static <T> OptionalWithMessage<T> of(T reference) {
		return new OptionalWithMessage<>(Optional.of(reference));
	}

	/**
	 * Wrap an {@link Optional}. The contained value will always serve as the returned value only.
	 */
	public static <T> OptionalWithMessage<T> wrap(Optional<T> optional) {
		return new OptionalWithMessage<>(optional);
	}

	/**
	 * Wrap an {@link Optional} with a message. The contained value will always serve as the returned value only.
	 */
	public static <T> OptionalWithMessage<T> wrap(Optional<T> optional, String message) {
		return new OptionalWithMessage<>(optional, message);
	}

	public boolean isPresent() {
		return optional.isPresent();
	}

	/**
	 * Return the contained reference.
	 * 
	 * @throws IllegalStateException
	 *             if the reference is absent.
	 */
	public T get() {
		try {
			return optional.get();
		} catch (NoSuchElementException e) {
			throw new IllegalStateException(e);
		}
	}

	public boolean isMessagePresent() {
		return message.isPresent();
	}

	/**
	 * Return the contained message.
	 * 
	 * @throws IllegalStateException
	 *             if the message is absent.
	 */
	public String getMessage() {
		try {
			return message.get();
		} catch (NoSuchElementException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		// Both fields are Optionals and never null, so omitNullValues has no effect here and the
		// output shows Optional.empty for missing parts.
		return MoreObjects.toStringHelper(this).omitNullValues().add("Optional", optional).add("Message", message)
				.toString();
	}
}
