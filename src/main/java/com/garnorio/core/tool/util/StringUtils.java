/*
 * Provides small string helpers: a null-tolerant prefix predicate for Guava, splitting at the
 * first or last delimiter into an Optional, replacing or ensuring a suffix, and formatting a byte
 * size readably with 1024-based units.
 */
package com.garnorio.core.tool.util;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;

import java.util.Optional;

import javax.annotation.Nullable;

/**
 * Additional utilities to extend <code>com.google.common.base.Strings</code>
 * 
 */
public final class StringUtils {

	private static final class StartsWithPredicate implements Predicate<String> {
		private final String prefix;

		private StartsWithPredicate(String prefix) {
			this.prefix = Preconditions.checkNotNull(prefix);
		}

		@Override
		public boolean apply(String input) {
			// Null inputs do not match instead of throwing.
			return input != null && input.startsWith(prefix);
		}
	}

	private static final long KILOBYTES = 1024;
	private static final long MEGABYTES = KILOBYTES * 1024;
	private static final long GIGABYTES = MEGABYTES * 1024;

	private StringUtils() {
		// The class is not meant to be instantiated.
		assert false;
	}

	public static Predicate<String> startsWith(String prefix) {
		return new StartsWithPredicate(prefix);
	}

	public static Optional<String> first(@Nullable String value, String delimiter) {
		if (value != null) {
			// For example, "a.b.c" with "." gives "a"; with no delimiter the whole value is
			// returned.
			int pos = value.indexOf(delimiter);
			if (pos < 0) {
				return Optional.of(value);
			} else {
				return Optional.of(value.substring(0, pos));
			}
		} else {
			return Optional.empty();
		}
	}

	public static Optional<String> last(@Nullable String value, String delimiter) {
		if (value != null) {
			int pos = value.lastIndexOf(delimiter);
			// For example, "a.b.c" gives "c", while a value with no delimiter gives empty. A
			// trailing delimiter, as in "a.b.", gives an empty string. An empty delimiter makes
			// pos equal the length, which also gives empty.
			if (pos < 0 || pos == value.length()) {
				return Optional.empty();
			} else {
				return Optional.of(value.substring(pos + delimiter.length(), value.length()));
			}
		} else {
			return Optional.empty();
		}
	}

	public static String replaceEnd(String value, String oldSuffix, String newSuffix) {
		// Only an exact suffix is replaced; otherwise the value is returned unchanged.
		if (value.endsWith(oldSuffix))
			return value.substring(0, value.length() - oldSuffix.length()) + newSuffix;
		else
			return value;
	}

	public static String ensureEnd(String value, String suffix) {
		return value.endsWith(suffix) ? value : value + suffix;
	}

	/**
	 * Format a size in bytes as a {@link String} in gigabytes, megabytes, kilobytes, or bytes.
	 *
	 */
	public static String formatBytes(long bytes) {
		// Integer division picks the largest unit with at least one whole step, e.g. 1536 gives
		// "1.5 KB" and 1023 gives "1023 bytes". Zero and negative sizes fall to the bytes case.
		// The decimal separator follows the default locale.
		if ((bytes / GIGABYTES) > 0)
			return String.format("%.1f GB", bytes / (double) GIGABYTES);
		else if ((bytes / MEGABYTES) > 0)
			return String.format("%.1f MB", bytes / (double) MEGABYTES);
		else if ((bytes / KILOBYTES) > 0)
			return String.format("%.1f KB", bytes / (double) KILOBYTES);
		else
			return String.format("%d bytes", bytes);
	}

}
