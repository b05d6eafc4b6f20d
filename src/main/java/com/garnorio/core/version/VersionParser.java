package com.garnorio.core.version;

import com.google.common.base.CharMatcher;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.telnovia.blackduck.common.api.Version;
import com.google.common.collect.Iterables;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parse version components in a string representation of a version.
 *
 */
public final class VersionParser {
    private static final Logger log = LoggerFactory.getLogger(VersionParser.class);

    /**
     * Matches letters or whitespace only; used to accept words such as "version" ahead of the
     * major number.
     */
    private static final CharMatcher LETTER_OR_WHITESPACE_MATCHER = CharMatcher.JAVA_LETTER.or(CharMatcher.WHITESPACE);

    /**
     * Optional leading letters then digits, so "v2" or "2" yields major 2, while "2a" fails.
     */
    private static final Pattern p = Pattern.compile("^\\p{L}*(\\d+)$");

    private int major;

    private int minor;

    private int micro;

    private String qualifier = "";

    private String versionString;

    public Version parseVersion(String version) {
        Preconditions.checkNotNull(version, "input version can not be null");
        // Keeps the input exactly as given for getVersionString, before trimming and lowercasing.
        versionString = version;
        version = version.trim().toLowerCase();
        // Only the first hyphen splits, so "1.0-rc-2" gives qualifier "rc-2".
        final int index = version.indexOf('-');
        String part1 = null;
        if (index > -1) {
            part1 = version.substring(0, index);
            final String dirtyQualifier = version.substring(index + 1).trim();
            if (dirtyQualifier.equals("")) {
                log.warn("Could not parse a correct version from input -->{}<--", version);
                // A trailing hyphen with nothing after it, as in "1.2-", returns 0.0.0 with the
                // whole string as qualifier, without parsing any numbers.
                return new Version(0, 0, 0, version);
            } else {
                qualifier = dirtyQualifier;
            }
        } else {
            part1 = version;
        }

        parseMajorMicroMinor(part1, version);

        return new Version(major, minor, micro, qualifier);
    }

    private void parseMajorMicroMinor(final String part1, final String version) {
        final Iterable<String> part1Tokens = Splitter.on('.').split(part1);
        // Each index handles one token, so fewer than three tokens leave the later numbers
        // untouched; "4.1" sets major 4 and minor 1 only.
        final int size = Iterables.size(part1Tokens);
        for (int i = 0; i < size; i++) {
            try {
                switch (i) {
                case 0:
                    parseMajor(part1Tokens, version);
                    break;
                case 1:
                    // Tokens are trimmed, so "1. 2" still gives minor 2, but an empty token as in
                    // "1..2" throws and falls back to qualifier only.
                    minor = Integer.parseInt(Iterables.get(part1Tokens, 1).trim());
                    break;
                case 2:
                    micro = Integer.parseInt(Iterables.get(part1Tokens, 2).trim());
                    break;
                default:
                    onlyQualifier(version);
                    return;
                }
            } catch (final NumberFormatException nfe) {
                onlyQualifier(version);
                return;
            }
        }
    }

    private void parseMajor(final Iterable<String> part1Tokens, final String version) {
        // split the first dot-separated token on spaces, e.g. "version 3";
        // all leading tokens must be letters only, and the last token must be
        // optional letters followed by digits, which become the major version
        final Iterable<String> versionTokens = Splitter.on(' ').split(Iterables.get(part1Tokens, 0).trim());
        // Every space-separated word except the last must be letters only; "version 3" passes and
        // "release2 3" throws.
        for (int j = 0; j < Iterables.size(versionTokens) - 1; j++) {
            if (!LETTER_OR_WHITESPACE_MATCHER.matchesAllOf(Iterables.get(versionTokens, j))) {
                throw new NumberFormatException(Iterables.get(versionTokens, j));
            }
        }
        final String versionAsString = Iterables.get(versionTokens, Iterables.size(versionTokens) - 1).trim();
        final Matcher m = p.matcher(versionAsString);
        if (m.find()) {
            major = Integer.parseInt(m.group(1));
        } else {
            // The loop in parseMajorMicroMinor catches this, calls onlyQualifier and stops, so minor
            // and micro are not set from later parts.
            throw new NumberFormatException(versionAsString);
        }
    }

    private void onlyQualifier(final String version) {
        major = 0;
        minor = 0;
        micro = 0;
        qualifier = version;
        log.debug("Could not parse a correct version from input -->{}<--", version);
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getMicro() {
        return micro;
    }

    public String getQualifier() {
        return qualifier;
    }

    public String getVersionString() {
        return versionString;
    }
}
