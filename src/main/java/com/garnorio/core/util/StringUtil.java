package com.garnorio.core.util;

import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public final class StringUtil {

    /**
     * CRLF, not the platform line separator.
     */
    public static final String NEW_LINE = "\r\n";

    public static final String REQUIRED_FOR_JPA = "required for JPA";

    private StringUtil() {

    }

    /**
     * Non-String values, including empty collections, are always stored; only blank strings are
     * skipped. Returns the previous mapping, or null when nothing was put.
     */
    public static Object putToMapIfNotNullOrBlank(final Map<String, Object> map, final String key, final Object value) {
        if (value != null) {
            if (!(value instanceof String)) {
                return map.put(key, value);
            } else if (StringUtils.isNotBlank((String) value)) {
                return map.put(key, value);
            }
        }
        return null;
    }

    /**
     * Checks if all input parameters are null or blank
     */
    public static boolean areBlank(CharSequence... charSequences) {
        return checkBlank(true, charSequences);
    }

    /**
     * Checks if all input parameters are not null and are nonblank
     */
    public static boolean areNotBlank(CharSequence... charSequences) {
        return checkBlank(false, charSequences);
    }

    /**
     * The flag name means "all inputs passed the check"; a null or empty array returns true for
     * both areBlank and areNotBlank.
     */
    private static boolean checkBlank(boolean checkForBlank, CharSequence... charSequences) {
        boolean allNotBlank = true;

        if (charSequences != null) {
            for (CharSequence cs : charSequences) {
                if (checkForBlank) {
                    if (StringUtils.isNotBlank(cs)) {
                        allNotBlank = false;
                        break;
                    }
                } else if (StringUtils.isBlank(cs)) {
                    allNotBlank = false;
                    break;
                }
            }
        }

        return allNotBlank;
    }

    /**
     * @return the text after the last occurrence of delimiter, converted to optional.
     *         If the delimiter is not found, this will be empty.
     *         If no text after the last occurrence, this will also return empty.
     */
    public static Optional<String> last(@Nullable String value, String delimiter) {
        if (value != null) {
            int pos = value.lastIndexOf(delimiter);

            // The delimiter as the final text counts as no text after it: last("a/", "/") is
            // empty, last("a/b", "/") is "b".
            if (pos < 0 || pos + delimiter.length() >= value.length()) {
                return Optional.empty();
            }

            return Optional.of(value.substring(pos + delimiter.length()));
        }

        return Optional.empty();
    }
}
