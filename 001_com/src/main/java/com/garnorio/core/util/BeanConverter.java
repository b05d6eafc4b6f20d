/*
 * Turns beans that can convert themselves into their target values, one at a time or gathered into
 * a list, immutable list, set or Optional. Every public method passes a null source straight
 * through as null, or as an empty Optional. The collection methods share two private loops that
 * call convert() on each element in iteration order and add the result to a target collection or
 * builder.
 */
package com.garnorio.core.util;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

public final class BeanConverter {
	private BeanConverter() {
		// no default constructor
	}

	/**
	 * Hands out the one shared enum instance for every T; the unchecked cast holds because generic
	 * types are erased at runtime.
	 */
	public static <T> Function<ConvertibleBean<T>, T> converter() {
		Function<?, ?> function = ConverterFunction.INSTANCE;
		@SuppressWarnings("unchecked")
		Function<ConvertibleBean<T>, T> typedFunction = (Function<ConvertibleBean<T>, T>) function;
		return typedFunction;
	}

	public static <T> T convert(@Nullable ConvertibleBean<T> source) {
		return source != null ? source.convert() : null;
	}

	public static <T> List<T> convertList(@Nullable Iterable<? extends ConvertibleBean<T>> source) {
		if (source == null) {
			return null; // NOSONAR
		}

		// Presizing walks the iterable once to count it, so a non-collection source is traversed
		// twice.
		final List<T> result = new ArrayList<>(Iterables.size(source));
		return (List<T>) convertCollection(source, result);
	}

	public static <T> List<T> convertImmutableList(@Nullable Iterable<? extends ConvertibleBean<T>> source) {
		if (source == null) {
			return null; // NOSONAR
		}

		// Guava's immutable builders reject nulls, so a bean converting to null makes this throw
		// instead of returning.
		final ImmutableList.Builder<T> builder = ImmutableList.builder();
		return (List<T>) convertImmutableCollection(source, builder);
	}

	public static <T> Optional<T> convertOptional(@Nullable ConvertibleBean<T> source) {
		final T result = convert(source);
		return Optional.ofNullable(result);
	}

	public static <T> Set<T> convertSet(@Nullable Iterable<? extends ConvertibleBean<T>> source) {
		if (source == null) {
			return null; // NOSONAR
		}
		// Converted values that are equal collapse into one entry, and order is not kept.
		final Set<T> result = Sets.newHashSet();
		return (Set<T>) convertCollection(source, result);
	}

	/**
	 * Fills and returns the caller's collection, so the cast in each caller matches the collection
	 * it passed in; a null element fails on convert().
	 */
	private static <T> Collection<T> convertCollection(Iterable<? extends ConvertibleBean<T>> source, Collection<T> result) {
		for (final ConvertibleBean<T> s : source) {
			result.add(s.convert());
		}
		return result;
	}

	private static <T> Collection<T> convertImmutableCollection(Iterable<? extends ConvertibleBean<T>> source, ImmutableCollection.Builder<T> builder) {
		for (final ConvertibleBean<T> s : source) {
			final T converted = s.convert();
			builder.add(converted);
		}
		return builder.build();
	}

	/**
	 * A stateless enum singleton, so one instance can serve every caller; unlike the loops, it
	 * maps a null bean to null.
	 */
	private enum ConverterFunction implements Function<ConvertibleBean<Object>, Object> {
		INSTANCE;

		@Override
		public Object apply(ConvertibleBean<Object> bean) {
			return bean != null ? bean.convert() : null;
		}
	}
}
