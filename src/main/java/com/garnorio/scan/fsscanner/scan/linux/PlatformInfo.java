/*
 * Holds a Linux distribution's identity, made of a required id plus an optional version id, name
 * and version, parsed from release-file text. parse dispatches on the file name: os-release and
 * lsb-release are read as KEY=value lines through keyValues. Any other name takes its id from the
 * file name and its version from bare text or from a few version keys. merge combines two results
 * field by field, preferring non-null values and settling conflicts with fixed rules. Instances
 * are immutable and equal when all four fields are equal.
 */
package com.garnorio.scan.fsscanner.scan.linux;

import com.google.common.base.CharMatcher;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

public final class PlatformInfo {
    private static final CharMatcher VERSION_CHARS = CharMatcher.inRange('0', '9').or(CharMatcher.is('.'));
    private final String id;
    @Nullable
    private final String versionId;
    @Nullable
    private final String name;
    @Nullable
    private final String version;

    /**
     * Only id is checked; a null id throws NullPointerException, and the other three may be null.
     */
    public PlatformInfo(String id, String versionId, String name, String version) {
        this.id = Preconditions.checkNotNull(id);
        this.versionId = versionId;
        this.name = name;
        this.version = version;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, versionId, name, version);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof PlatformInfo)) {
            return false;
        }
        PlatformInfo other = (PlatformInfo) obj;
        return id.equals(other.id) &&
                Objects.equals(versionId, other.versionId) &&
                Objects.equals(name, other.name) &&
                Objects.equals(version, other.version);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .omitNullValues()
                .add("id", id)
                .add("versionId", versionId)
                .add("name", name)
                .add("version", version)
                .toString();
    }

    public String id() {
        return id;
    }

    @Nullable
    public String versionId() {
        return versionId;
    }

    @Nullable
    public String name() {
        return name;
    }

    @Nullable
    public String version() {
        return version;
    }

    /**
     * Builds a new instance from the pairwise merge of each field, and a null argument returns
     * this unchanged. The merged id is never null because both ids are non-null and every branch
     * of the string merge then returns a non-null value.
     */
    public PlatformInfo merge(@Nullable PlatformInfo other) {
        if (other == null) {
            return this;
        }
        String id = merge(this.id, other.id);
        String versionId = merge(this.versionId, other.versionId);
        String name = merge(this.name, other.name);
        String version = merge(this.version, other.version);
        return new PlatformInfo(id, versionId, name, version);
    }

    /**
     * Rules are tried in order. A null or equal first value yields the second, and a null second
     * yields the first. Any debian/ubuntu pairing with at least one ubuntu, in any case, yields
     * "ubuntu". A value ending in "/sid" loses to the other. Two digit-and-dot strings of
     * different length keep the longer, so "10" and "10.4" give "10.4".
     */
    @Nullable
    private static String merge(@Nullable String value1, @Nullable String value2) {
        if (value1 == null || value1.equals(value2)) {
            return value2;
        }
        if (value2 == null) {
            return value1;
        }
        if (value1.equalsIgnoreCase("debian") && value2.equalsIgnoreCase("ubuntu") ||
                value1.equalsIgnoreCase("ubuntu") && value2.equalsIgnoreCase("debian") ||
                value1.equalsIgnoreCase("ubuntu") && value2.equalsIgnoreCase("ubuntu")) {
            return "ubuntu";
        }
        if (value1.endsWith("/sid")) {
            return value2;
        }
        if (value2.endsWith("/sid")) {
            return value1;
        }
        // Equal-length versions such as "9.1" and "9.2" skip this branch and end up joined as
        // "9.1/9.2".
        if (VERSION_CHARS.matchesAllOf(value1) && VERSION_CHARS.matchesAllOf(value2) && value1.length() != value2.length()) {
            return value1.length() > value2.length() ? value1 : value2;
        }
        // Parts are sorted but not deduplicated: "bookworm" and "buster" give "bookworm/buster",
        // while "a/b" and "b" give "a/b/b".
        return Stream.concat(Stream.of(value1.split("/")), Stream.of(value2.split("/")))
                .sorted()
                .collect(Collectors.joining("/"));
    }

    /**
     * Strips one pair of surrounding double quotes and turns each backslash-quote into a plain
     * quote. Values of two characters or fewer are returned as they are, so an empty quoted value
     * stays as two quote characters.
     */
    @Nullable
    private static String unquote(@Nullable String value) {
        if (value == null) {
            return null;
        }
        if (value.length() <= 2) {
            return value;
        }
        if (!value.startsWith("\"") || !value.endsWith("\"")) {
            return value;
        }
        return value.substring(1, value.length() - 1)
                .replace("\\\"", "\"");
    }

    /**
     * Matches the file name exactly; null means the keys or text the chosen parser needs were
     * missing.
     */
    @Nullable
    public static PlatformInfo parse(String fileName, String content) {
        switch (fileName) {
            case "os-release":
                return osRelease(content);
            case "lsb-release":
                return lsbRelease(content);
            default:
                return generic(fileName, content);
        }
    }

    /**
     * Only ID is required; VERSION_ID, NAME and VERSION stay null when absent, and every value is
     * unquoted.
     */
    @Nullable
    private static PlatformInfo osRelease(String content) {

        // Lines without '=' are skipped; a line is split at its first '='; a repeated key keeps
        // the last value.
        Map<String, String> values = keyValues(content);

        String id = unquote(values.get("ID"));
        String versionId = unquote(values.get("VERSION_ID"));
        String name = unquote(values.get("NAME"));
        String version = unquote(values.get("VERSION"));

        return id != null ? new PlatformInfo(id, versionId, name, version) : null;
    }

    private static Map<String, String> keyValues(String content) {
        Map<String, String> values = new HashMap<>();
        // Trimming each line removes a trailing '\r' from CRLF text, and blank lines are dropped.
        // Spaces around the '=' itself are kept in the key and value.
        for (String line : Splitter.on('\n').trimResults().omitEmptyStrings().split(content)) {
            int separator = line.indexOf('=');
            if (separator >= 0) {
                values.put(line.substring(0, separator), line.substring(separator + 1));
            }
        }
        return values;
    }

    @Nullable
    private static PlatformInfo lsbRelease(String content) {
        Map<String, String> values = keyValues(content);

        String id = unquote(values.get("DISTRIB_ID"));
        String versionId = unquote(values.get("DISTRIB_RELEASE"));

        // Both DISTRIB_ID and DISTRIB_RELEASE must be present, and name and version are never
        // filled from this file.
        return id != null && versionId != null ? new PlatformInfo(id, versionId, null, null) : null;
    }

    @Nullable
    private static PlatformInfo generic(String fileName, String content) {
        // Cuts eight characters, the length of both "-release" and "_version", so "redhat-release"
        // gives id "redhat"; any other name is used whole.
        String id = fileName.endsWith("-release") || fileName.endsWith("_version") ? fileName.substring(0, fileName.length() - 8) : fileName;
        String trimmed = content.trim();
        // Bare numeric content such as "7.9\n" becomes version id "7.9". Empty content also
        // passes, because matchesAllOf is true on an empty string, and it yields a null version
        // id.
        if (VERSION_CHARS.matchesAllOf(trimmed)) {
            return new PlatformInfo(id, Strings.emptyToNull(trimmed), null, null);
        }

        // Other text without '=' becomes the version id whole after trimming, so "bookworm/sid"
        // stays as it is.
        if (content.indexOf('=') < 0) {
            return new PlatformInfo(id, trimmed, null, null);
        }

        Map<String, String> values = keyValues(content);

        // Keys are tried in this order, are case-sensitive, and their values are not unquoted.
        String versionId = values.get("VERSION_ID");
        if (versionId == null) {
            versionId = values.get("VERSION");
        }
        if (versionId == null) {
            versionId = values.get("version");
        }
        if (versionId != null) {
            return new PlatformInfo(id, versionId, null, null);
        }

        // Key-value text with none of the three keys gives no result.
        return null;
    }
}
