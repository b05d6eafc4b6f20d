package com.garnorio.core.util;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;

/**
 * Simple utility class for operating on java sets
 *
 *
 */
public class SetUtils {

	/**
	 * Returns a new set containing the elements of both sets.
	 *
	 * For example, if Set1 is [a, b, c] and Set2 is [d, e, f], union is a new set
	 * [a, b, c, d, e, f]
	 *
	 * NOTE: uses sets HashSet implementation.
	 *
	 * @param first the first of the sets to union
	 * @param second the second of the sets to union
	 * @return a non-null set
	 */
	public static <E> Set<E> union(Set<E> first, Set<E> second) {
		// Fresh HashSet copies are made, so neither input is modified; null or empty inputs are
		// treated as empty.
		return mergeSets(first, second, HashSet::new);
	}

	/**
	 * The copier must produce a SortedSet; otherwise IllegalArgumentException is thrown after
	 * copying.
	 */
	public static <E> SortedSet<E> mergeSets(final SortedSet<E> first, final SortedSet<E> second, final ISetCopier<E> copier) {
		final Set<E> merged = mergeSetsInternal(first, second, copier);
		if (merged != null && !(merged instanceof SortedSet)) {
			throw new IllegalArgumentException("The ISetCopier instance passed in did not construct a sorted set");
		}
		return (SortedSet<E>) (merged != null ? merged : Collections.emptySortedSet());
	}

	public static <E> Set<E> mergeSets(final Set<E> first, final Set<E> second, final ISetCopier<E> copier) {
		final Set<E> merged = mergeSetsInternal(first, second, copier);
		return merged != null ? merged : Collections.emptySet();
	}

	/**
	 * Returns null when both inputs are null or empty, letting callers substitute the matching
	 * empty set type.
	 */
	private static <E> Set<E> mergeSetsInternal(final Set<E> first, final Set<E> second, final ISetCopier<E> copier) {
		Set<E> merged = null;

		if (first != null && !first.isEmpty()) {
			// The copier's result is mutated by addAll below, so it must return a modifiable set.
			merged = copier.copy(first);
		}

		if (merged == null) {
			if (second != null && !second.isEmpty()) {
				merged = copier.copy(second);
			}
		} else if (second != null && !second.isEmpty()) {
			merged.addAll(second);
		}

		return merged;
	}

	@FunctionalInterface
	public interface ISetCopier<E>
	{
		Set<E> copy(Collection<E> toCopyFrom);
	}
}
