package com.garnorio.rxfiles.file;

import com.garnorio.common.nio.file.ExcludePathMatcher;
import com.google.common.base.CharMatcher;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;

import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.List;
import java.util.stream.StreamSupport;

/**
 * Excludes paths below a base directory by ignore patterns (see {@link ExcludePathMatcher}); the
 * {@link #asPathMatcher() path matcher} matches the paths that are kept.
 */
public final class Filter {
	private static final Function<String, List<String>> DEFAULT_PATTERN_NORMALIZER = new Function<String, List<String>>() {
		@Override
		public List<String> apply(String pattern) {
			// Trailing white space is dropped; blank lines and comments give no pattern.
			String trimmed = CharMatcher.whitespace().trimTrailingFrom(pattern);
			return trimmed.trim().isEmpty() || trimmed.startsWith("#") ? ImmutableList.<String> of() : ImmutableList.of(trimmed);
		}
	};

	private final ExcludePathMatcher.Builder builder;

	private Filter(Path base) {
		builder = new ExcludePathMatcher.Builder().from(base)
				.normalizingPatterns(p -> StreamSupport.stream(DEFAULT_PATTERN_NORMALIZER.apply(p).spliterator(), false));
	}

	public static Filter create(Path base) {
		return new Filter(base);
	}

	public static Function<String, List<String>> defaultPatternNormalizer() {
		return DEFAULT_PATTERN_NORMALIZER;
	}

	public Filter exclude(String pattern) {
		builder.exclude(pattern);
		return this;
	}

	public PathMatcher asPathMatcher() {
		return builder.build();
	}
}
