package com.garnorio.core.util;

import com.google.common.base.CharMatcher;

import java.util.Optional;
import java.util.function.Function;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

/*
 * Utility class for property transformations
 */
public final class PropertyTransformer {

	/**
	 * Throwing here also blocks reflective instantiation, not just normal construction.
	 */
	private PropertyTransformer() throws InstantiationException {
		throw new InstantiationException("Cannot instantiate instance of utility class '" + getClass().getName()
				+ "'");
	}

	/**
	 * A {@link Function} to normalize blank values, using the specified value
	 * if the input value is null or empty or all whitespace. Also normalizes whitespace
	 *
	 * @param valueIfBlank The default value for the function to return if the input is blank
	 * @return Returns a function that returns the input if non-blank, otherwise returns the valueIfBlank
	 */
	public static Function<String, String> normalizeBlank(final @Nullable String valueIfBlank) {
		// Null, empty and all-whitespace inputs all map to valueIfBlank; otherwise "  a \t b "
		// becomes "a b".
		return  input -> Optional.ofNullable(input)
				.filter(StringUtils::isNotBlank)
				.map(x -> CharMatcher.whitespace().trimAndCollapseFrom(x, ' '))
				.orElse(valueIfBlank);
	}

	/**
	 * Null and "" are returned as given; a whitespace-only string trims down to "".
	 */
	public static String updateWhitespace(String value) {
		if (StringUtils.isEmpty(value)) {
			return value;
		}
		return deduplicateInternalSpaces(value.trim());
	}

	public static String makeNonNull(String s) {
		if (s == null) {
			return "";
		} else {
			return s;
		}
	}

	private static String deduplicateInternalSpaces(String value) {
		// Runs of any whitespace, including tabs and newlines, become one space, so "a\t\n b"
		// becomes "a b".
		String replacedValue = value.replaceAll("\\s+", " ");
		return replacedValue.trim();
	}
}
