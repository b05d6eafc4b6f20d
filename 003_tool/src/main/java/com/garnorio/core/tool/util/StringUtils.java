/*
 * Provides small string helpers. A null-safe prefix predicate, substring before the first or after
 * the last delimiter, suffix replacement and addition, and a byte count printed in binary units.
 * The class only has static members and cannot be created.
 */
package com.garnorio.core.tool.util;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;

import javax.annotation.Nullable;

public final class StringUtils {

    public static Predicate<String> startsWith(String prefix) {
        return new StartsWithPredicate(prefix);
    }

    /**
     * Returns the whole value when the delimiter is missing. For example, "a.b.c" with "." gives
     * "a", and "abc" gives "abc".
     */
    public static Optional<String> first(@Nullable String value, String delimiter) {
        if (value != null) {
            int pos = value.indexOf(delimiter);
            if (pos < 0) {
                return Optional.of(value);
            } else {
                return Optional.of(value.substring(0, pos));
            }
        } else {
            return Optional.absent();
        }
    }

    /**
     * Unlike first, a missing delimiter gives absent. For example, "a.b.c" with "." gives "c". A
     * trailing delimiter, as in "a.", gives a present empty string.
     */
    public static Optional<String> last(@Nullable String value, String delimiter) {
        if (value != null) {
            int pos = value.lastIndexOf(delimiter);
            // lastIndexOf("") returns the length, so an empty delimiter gives absent.
            if (pos >= 0 && pos != value.length()) {
                return Optional.of(value.substring(pos + delimiter.length(), value.length()));
            } else {
                return Optional.absent();
            }
        } else {
            return Optional.absent();
        }
    }

    public static String replaceEnd(String value, String oldSuffix, String newSuffix) {
        if (value.endsWith(oldSuffix)) {
            // Replaces only a matching suffix: "report.txt" with ".txt" and ".csv" gives
            // "report.csv", and any other value is returned unchanged.
            return value.substring(0, value.length() - oldSuffix.length()) + newSuffix;
        }
        return value;
    }

    public static String ensureEnd(String value, String suffix) {
        return value.endsWith(suffix) ? value : value + suffix;
    }

    /**
     * Uses 1024-based units and picks the largest one that fits at least once. For example, 1536
     * gives "1.5 KB", 3221225472 gives "3.0 GB" and 512 gives "512 bytes". The decimal separator
     * follows the default locale.
     */
    public static String formatBytes(long bytes) {
        if (bytes / GIGABYTES > 0) {
            return String.format("%.1f GB", (double) bytes / GIGABYTES);
        } else if (bytes / MEGABYTES > 0) {
            return String.format("%.1f MB", (double) bytes / MEGABYTES);
        } else if (bytes / KILOBYTES > 0) {
            return String.format("%.1f KB", (double) bytes / KILOBYTES);
        } else {
            return String.format("%d bytes", bytes);
        }
    }

    private StringUtils() {
        // Fails when assertions are enabled, on top of the private constructor.
        assert false;
    }

    private static final class StartsWithPredicate implements Predicate<String> {

        private StartsWithPredicate(String prefix) {
            this.prefix = Preconditions.checkNotNull(prefix);
        }

        @Override
        public boolean apply(@Nullable String input) {
            return input != null && input.startsWith(prefix);
        }

        private final String prefix;
    }

    private static final long KILOBYTES = 1024L;

    private static final long MEGABYTES = KILOBYTES * KILOBYTES;

    private static final long GIGABYTES = MEGABYTES * KILOBYTES;
}
