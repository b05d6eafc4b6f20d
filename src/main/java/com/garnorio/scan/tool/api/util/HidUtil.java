/*
 * Builds hierarchical identifiers. A child HID appends an escaped path segment to its parent's URI
 * string. An archive entry becomes a URI whose scheme is the archive type, whose body is the
 * escaped archive URI and whose fragment is the escaped entry name. cleanString separately swaps
 * NUL characters for U+FFFD.
 */
package com.garnorio.scan.tool.api.util;

import com.garnorio.common.value.HID;
import com.google.common.base.CharMatcher;
import com.google.common.base.Preconditions;
import com.google.common.net.UrlEscapers;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public final class HidUtil {
    private static final char REPLACEMENT_CHARACTER = 0xFFFD; // "unicode
                                                              // replacement
                                                              // character"
    private static final CharMatcher NULL_CHAR = CharMatcher.is('\0');

    public static HID buildHID(final HID parentHid, final String name) {
        Objects.requireNonNull(parentHid, "Parent hid must not be null");
        Preconditions.checkArgument(!StringUtils.isEmpty(name), "Name must be not be empty");
        final StringBuilder sb = new StringBuilder();
        // Escaping stops a slash in the name from adding a level: parent "x:/a" and name "b/c d"
        // give "x:/a/b%2Fc%20d".
        sb.append(parentHid.toUriString()).append("/").append(UrlEscapers.urlPathSegmentEscaper().escape(name));

        return HID.from(sb.toString());
    }

    public static HID buildHID(final String scheme, final HID archiveHid, final String name) {
        return HID.from(buildIdentifier(scheme, archiveHid.toUri(), name));
    }

    public static URI buildIdentifier(final String scheme, final URI archiveIdentifier, final String name) {
        Preconditions.checkArgument(!StringUtils.isBlank(scheme), "scheme must not be blank");
        Objects.requireNonNull(archiveIdentifier, "ArchiveIdentifier must not be null");
        Preconditions.checkArgument(!StringUtils.isEmpty(name), "Name must be not be empty");
        try {
            String fixedScheme = scheme;
            // URI schemes must start with a letter, so "7z" is spelled "sevenz" instead.
            if (fixedScheme.equals("7z")) {
                fixedScheme = "sevenz";
            }
            // Example: scheme "zip", archive "file:/a.zip" and name "d/e f" give
            // "zip:file:%2Fa.zip#/d/e%20f". The archive URI's own slashes and any "#" are escaped,
            // so the first "#" starts the entry name.
            return new URI(fixedScheme + ':' + UrlEscapers.urlPathSegmentEscaper().escape(archiveIdentifier.toString()) + "#/"
                    + UrlEscapers.urlFragmentEscaper().escape(name));
        } catch (final URISyntaxException e) {
            throw new IllegalStateException("failed to construct URI", e);
        }

    }

    /**
     * <p>
     * Replaces null characters with the Unicode replacement character.
     * </p>
     */
    public static String cleanString(final @Nullable String value) {
        return value != null ? NULL_CHAR.replaceFrom(value, REPLACEMENT_CHARACTER) : null;
    }

}
