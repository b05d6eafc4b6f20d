/*
 * Decides whether an archive entry is excluded, using plain names and single-level directory names
 * parsed from ignore patterns. A HID is ignored when its own name is listed, when any parent
 * directory name (or its own name, if it is a directory) is listed, or, recursively, when its
 * container would be ignored as a file.
 */
package com.garnorio.scan.fsscanner.siggen.util;

import com.garnorio.common.value.HID;
import com.garnorio.rxfiles.file.Filter;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableSet;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

public class ArchiveEntryFilter {

	private final Set<String> ignoreNames;
	private final Set<String> ignoreDirectories;

	private ArchiveEntryFilter(final Set<String> ignoreNames, final Set<String> ignoreDirectories) {
		this.ignoreNames = ImmutableSet.copyOf(ignoreNames);
		this.ignoreDirectories = ImmutableSet.copyOf(ignoreDirectories);
	}

	public static ArchiveEntryFilter ignoring(final String... patterns) {
		return ignoring(Arrays.asList(patterns));
	}

	public static ArchiveEntryFilter ignoring(final Iterable<String> patterns) {
		final ImmutableSet.Builder<String> ignoreNames = ImmutableSet.builder();
		final ImmutableSet.Builder<String> ignoreDirectories = ImmutableSet.builder();
		// One input may expand to several normalized patterns; negated patterns, multi-level paths
		// and '*' are rejected.
		for (String pattern : FluentIterable.from(patterns).transformAndConcat(Filter.defaultPatternNormalizer())) {
			if (pattern.startsWith("!")) {
				throw new IllegalArgumentException("patterns cannot be negated: " + pattern);
			}
			// A leading "\!" is an escaped literal, so "\!tmp" ignores the name "!tmp".
			if (pattern.startsWith("\\!")) {
				pattern = pattern.substring(1);
			}
			final boolean directory = pattern.endsWith("/");
			if (directory) {
				pattern = pattern.substring(0, pattern.length() - 1);
			}
			if (pattern.indexOf('/') >= 0) {
				throw new IllegalArgumentException("patterns cannot contain multiple directory levels: " + pattern);
			}
			if (pattern.indexOf('*') >= 0) {
				throw new IllegalArgumentException("patterns cannot contain wild cards: " + pattern);
			}
			if (directory) {
				ignoreDirectories.add(pattern);
			} else {
				ignoreNames.add(pattern);
			}
		}
		return new ArchiveEntryFilter(ignoreNames.build(), ignoreDirectories.build());
	}

	public boolean ignore(@Nullable final HID hid, final boolean directory) {
		if (hid == null) {
			return false;
		}
		if (ignoreNames.contains(hid.getName())) {
			return true;
		}
		final List<String> pathNames = hid.getPathNames();
		// For a file its own last path name is skipped: with [a, b, c] and directory false, only b
		// and a are checked.
		for (int i = pathNames.size() - 1 - (directory ? 0 : 1); i >= 0; i--) {
			if (ignoreDirectories.contains(pathNames.get(i))) {
				return true;
			}
		}
		return ignore(hid.getContainer(), false);
	}

}
