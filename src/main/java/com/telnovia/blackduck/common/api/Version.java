package com.telnovia.blackduck.common.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonValue;
import com.google.common.collect.ComparisonChain;

import java.io.Serializable;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <i>Immutable version value</i> object that is expected to be of the form: <b>{major}.{minor}[.{micro}[.{nano}]] [-
 * {qualifier}]</b>, however, is not required to conform to that specific structure. If this version object is created
 * from an arbitrary version string, then {@link #qualifier} will be set to that version string and {@link #major},
 * {@link #minor}, {@link #micro}, and {@link #nano} will be set to {@link #UNSPECIFIED_COMPONENT}.
 * <p/>
 * The components are defined as follows:
 * <ul>
 * <li><b>major</b>: major (primary) version number.</li>
 * <li><b>minor</b>: minor (secondary)version number.</li>
 * <li><b>micro</b>: micro (tertiary) version number.</li>
 * <li><b>nano</b>: nano (quaternary) version number.</li>
 * <li><b>qualifier</b>: entire version string. If string is in structured form, then it is all the characters after the
 * {@code nano}, if defined; if {@code nano} is not defined, then all the characters after {@code micro}, if defined;
 * and so on. If not in structured form, then entire version string.</li>
 * </ul>
 * This class is thread-safe and immutable.
 */
public final class Version implements Comparable<Version>, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Empty version object.
     */
    public static final Version EMPTY_VERSION = new Version("");

    /**
     * Default unspecified version string.
     */
    public static final String UNSPECIFIED_VERSION_STRING = "<unspecified>";

    /**
     * Default unspecified version.
     *
     * @see #UNSPECIFIED_VERSION_STRING
     */
    public static final Version UNSPECIFIED_VERSION = new Version(UNSPECIFIED_VERSION_STRING);

    /**
     * Value used when a component of a version is missing or unspecified.
     */
    private static final int UNSPECIFIED_COMPONENT = -1;

    /**
     * The name to use for versions lacking one.
     */
    public static final String UNNAMED_VERSION_STRING = "unnamed";

    /**
     * String used to delineate the different elements of a version.
     */
    private static final String SEPARATOR = ".";

    /**
     * String used to delineate version components from the {@link #getQualifier() qualifier}.
     */
    private static final String QUALIFIER_SEPARATOR = "-";

    /**
     * Regular expression pattern for parsing a version string. The regular expression is comprised of separate parts
     * which are described next.
     * <p/>
     * Here is the regular expression text:
     * <blockquote><code>(?<major>\d+)(?:\s*[\._]\s*(?<minor>\d+)(?:\s*[\._]\s*(?<micro>\d+)(?:\s*[\._]\s*(?<nano>\d+))?)?)?\s*[\\/._-]*\s*(?<qualifier>.+?)?\s*$</code></blockquote>
     * The
     * following table describes each part of the regular expression.
     * <table border="1" summary="Descriptions of the regular expression parts">
     * <tr>
     * <th>Regular Expression</th>
     * <th>Description</th>
     * <th>Meaning</th>
     * </tr>
     * <tr>
     * <td><code>(?<major>\d+)</code></td>
     * <td>group: major</td>
     * <td>Captures 1+ digits as <code>major</code> component (i.e., first component).</td>
     * </tr>
     * <tr>
     * <td><code>(?:\s*[\._]\s*(?<minor>\d+)</code></td>
     * <td>group: minor</td>
     * <td>Captures 1+ digits as <code>minor</code> component (i.e., the second component).</td>
     * </tr>
     * <tr>
     * <td><code>(?:\s*[\._]\s*(?<micro>\d+)</code></td>
     * <td>group: micro</td>
     * <td>Captures 1+ digits as <code>micro</code> component (i.e., the third component).</td>
     * </tr>
     * <tr>
     * <td><code>(?:\s*[\._]\s*(?<nano>\d+)</code></td>
     * <td>group: nano</td>
     * <td>Captures 1+ digits as <code>nano</code> component (i.e., the fourth component).</td>
     * </tr>
     * <tr>
     * <td><code>(?<qualifier>.+?)</code></td>
     * <td>group: qualifier</td>
     * <td>Captures any characters after the 0, 1, 2, or 3 digit components as the <code>qualifier</code> string. This
     * is done so that if the version string does not follow this structure, then the entire version string becomes the
     * qualifier.</td>
     * </tr>
     * </table>
     *
     * @see #parse(String)
     */
    private static final Pattern PATTERN = Pattern.compile(
            "(?<major>\\d+)(" +
                    "?:\\s*[\\._]\\s*(?<minor>\\d+)(" +
                    "?:\\s*[\\._]\\s*(?<micro>\\d+)(" +
                    "?:\\s*[\\._]\\s*(?<nano>\\d+))?)?)?\\s*[\\\\/._-]*\\s*(?<qualifier>.+?)?\\s*$");

    /**
     * The version's major component. A negative value indicates this component is not defined; a value of 0 or greater
     * indicates it is defined.
     */
    private final int major;

    /**
     * The version's minor component. A negative value indicates this component is not defined; a value of 0 or greater
     * indicates it is defined.
     */
    private final int minor;

    /**
     * The version's micro component. A negative value indicates this component is not defined; a value of 0 or greater
     * indicates it is defined.
     */
    private final int micro;

    /**
     * The version's nano component. A negative value indicates this component is not defined; a value of 0 or greater
     * indicates it is defined.
     */
    private final int nano;

    /**
     * The version's qualifier component, without the {@link #QUALIFIER_SEPARATOR}. This string is lower-cased at
     * construction time; an unparseable version keeps its exact string here.
     */
    private final String qualifier;

    /**
     * The textual version: the trimmed string supplied to {@link #parse(String)}, the unparseable string, or the string
     * built from the components, followed by {@link #QUALIFIER_SEPARATOR} and the qualifier when that is requested and
     * the qualifier is not empty.
     */
    private final String versionString;

    /**
     * Parses a version string into its components, so that they can be accessed via {@link #getMajor()},
     * {@link #getMinor()}, etc. If the string has no leading numeric component, the whole trimmed string becomes the
     * qualifier. Invoking {@link #toString()} returns the trimmed {@code versionString}.
     *
     * @param versionString the string representing the version
     */
    public static Version parse(final String versionString) {
        // A null argument throws NullPointerException; valueOf returns null for it instead.
        Objects.requireNonNull(versionString);

        Version result;
        // The trimmed input, in its original case, becomes versionString; components and qualifier
        // come from the match.
        String trimmedVersionString = versionString.trim();
        final Matcher m = PATTERN.matcher(trimmedVersionString);
        // find() rather than matches(): the match may start at any digit. So "v1.2" gives major 1
        // and minor 2 while versionString stays "v1.2". A string with no digit at all is stored as
        // unparseable.
        if (m.find()) {
            final int major = parseComponent(m.group("major"));
            // A major above 32767 fails to parse, so a string like "40000.1" is stored whole as an
            // unparseable version.
            if (major != UNSPECIFIED_COMPONENT) {
                final int minor = parseComponent(m.group("minor"));
                final int micro = parseComponent(m.group("micro"));
                final int nano = parseComponent(m.group("nano"));
                // Extract the qualifier without the separator.
                final String qualifier = m.group("qualifier");
                // versionString stays exactly the trimmed input because appending is off here.
                result = new Version(major, minor, micro, nano, qualifier, trimmedVersionString);
            } else {
                // Unparseable: qualifier keeps the exact string without lowercasing, and all
                // components are -1.
                result = new Version(trimmedVersionString);
            }
        } else {
            result = new Version(trimmedVersionString);
        }

        return result;
    }

    /**
     * Convenience method to handle a version string component value.
     *
     * @return component's value represented by the specified component string; returns {@link #UNSPECIFIED_COMPONENT}
     * if {@code componentString} is {@code null} or not a parsable value.
     */
    private static int parseComponent(final String componentString) {
        int result;
        try {
            // Short.parseShort limits components to 0..32767, since the pattern allows only
            // digits. Larger values become unspecified, so an oversized minor silently turns into
            // -1.
            result = componentString != null ? Short.parseShort(componentString) : UNSPECIFIED_COMPONENT;
        } catch (NumberFormatException e) {
            result = UNSPECIFIED_COMPONENT;
        }
        return result;
    }

    /**
     * Creates a new version from {@code major}, {@code minor}, and {@code micro}.
     *
     * @param major     the major (primary) version value
     * @param minor     the minor (secondary) version value
     * @param micro     the micro (tertiary) version value
     */
    public Version(final int major, final int minor, final int micro) {
        this(major, minor, micro, "");
    }

    /**
     * Creates a new version from {@code major}, {@code minor}, {@code micro} and {@code qualifier}.
     *
     * @param major     the major (primary) version value
     * @param minor     the minor (secondary) version value
     * @param micro     the micro (tertiary) version value
     * @param qualifier the version's qualifier, concatenated to {@link #versionString}
     */
    public Version(final int major, final int minor, final int micro, final String qualifier) {
        // nano stays unspecified. (1, 2, 3, "RC") gives versionString "1.2.3-RC" and qualifier
        // "rc"; the string keeps the caller's case.
        this(major, minor, micro, UNSPECIFIED_COMPONENT, qualifier, major + "." + minor + "." + micro, true);
    }

    /**
     * Creates a new version from {@code major}, {@code minor}, {@code micro} and {@code nano}.
     *
     * @param major     the major (primary) version value
     * @param minor     the minor (secondary) version value
     * @param micro     the micro (tertiary) version value
     * @param nano      the nano (quaternary) version value
     */
    public Version(final int major, final int minor, final int micro, final int nano) {
        this(major, minor, micro, nano, "");
    }

    /**
     * Creates a new version from {@code major}, {@code minor}, {@code micro}, {@code nano}, and {@code qualifier}.
     *
     * @param major     the major (primary) version value
     * @param minor     the minor (secondary) version value
     * @param micro     the micro (tertiary) version value
     * @param nano      the nano (quaternary) version value
     * @param qualifier the version's qualifier, concatenated to {@link #versionString}
     */
    public Version(final int major, final int minor, final int micro, final int nano,
                   final String qualifier) {
        this(major, minor, micro, nano, qualifier, major + "." + minor + "." + micro + "." + nano, true);
    }

    /**
     * Special constructor for cases where the version is not parseable into major, minor, micro and possibly qualifier
     * values. All these values are {@link #UNSPECIFIED_COMPONENT} and {@code unparseableVersionString} becomes the
     * version's qualifier as well.
     *
     * @param unparseableVersionString string that is not parseable into elements such as major, minor, etc.
     */
    protected Version(final String unparseableVersionString) {
        // Components are -1: the getters report 0, but compareTo sees -1, so these sort before any
        // parsed version.
        this.major = this.minor = this.micro = this.nano = UNSPECIFIED_COMPONENT;
        this.qualifier = this.versionString = unparseableVersionString;
    }

    /**
     * Creates a new version from {@code major}, {@code minor}, {@code micro}, {@code nano}, and {@code qualifier}.
     *
     * @param inMajor        the major (primary) version value
     * @param inMinor        the minor (secondary) version value
     * @param inMicro        the micro (tertiary) version value
     * @param inNano         the nano (quaternary) version value
     * @param inQualifier    the version's qualifier
     * @param inVersionString the textual version, used as is.
     */
    protected Version(final int inMajor, final int inMinor, final int inMicro, final int inNano,
                      final String inQualifier, final String inVersionString) {
        this(inMajor, inMinor, inMicro, inNano, inQualifier, inVersionString, false);
    }

    /**
     * Creates a new version from {@code major}, {@code minor}, {@code micro}, {@code nano}, and {@code qualifier}.
     *
     * @param inMajor        the major (primary) version value
     * @param inMinor        the minor (secondary) version value
     * @param inMicro        the micro (tertiary) version value
     * @param inNano         the nano (quaternary) version value
     * @param inQualifier    the version's qualifier, concatenated to {@link #versionString} if requested
     * @param inVersionString the textual version.
     * @param appendQualifierToVersionString appends qualifier to the version string at construction
     */
    protected Version(final int inMajor, final int inMinor, final int inMicro, final int inNano, final String inQualifier,
                      final String inVersionString, final boolean appendQualifierToVersionString) {
        this.major = inMajor;
        this.minor = inMinor;
        this.micro = inMicro;
        this.nano = inNano;
        // A null qualifier is stored as "", so getQualifier never returns null from this
        // constructor.
        this.qualifier = inQualifier != null ? inQualifier.toLowerCase() : "";
        // The separator is added only when appending is requested and the qualifier is non-empty.
        this.versionString = appendQualifierToVersionString && inQualifier != null && !inQualifier.isEmpty() ?
                inVersionString + QUALIFIER_SEPARATOR + inQualifier :
                inVersionString;
    }

    /**
     * The major (primary) version value. Will be 0 if it is not defined. Use {@link #getVersionString()} if you want
     * to see the exact original version string or use {@link #toString()}.
     */
    public int getMajor() {
        // Maps unspecified to 0, so "1" and "1.0" both report minor 0 even though compareTo orders
        // them apart.
        return this.major == UNSPECIFIED_COMPONENT ? 0 : this.major;
    }

    /**
     * The minor (secondary) version value. Will be 0 if it is not defined. Use {@link #getVersionString()} if you want
     * to see the exact original version string or use {@link #toString()}.
     */
    public int getMinor() {
        return this.minor == UNSPECIFIED_COMPONENT ? 0 : this.minor;
    }

    /**
     * The micro (tertiary) version value. Will be 0 if it is not defined. Use {@link #getVersionString()} if you want
     * to see the exact original version string or use {@link #toString()}.
     */
    public int getMicro() {
        return this.micro == UNSPECIFIED_COMPONENT ? 0 : this.micro;
    }

    /**
     * The nano (quaternary) version value. Will be 0 if it is not defined. Use {@link #getVersionString()} if you want
     * to see the exact original version string or use {@link #toString()}.
     */
    public int getNano() {
        return this.nano == UNSPECIFIED_COMPONENT ? 0 : this.nano;
    }

    /**
     * The version's qualifier value, without the {@link #QUALIFIER_SEPARATOR}.
     */
    public String getQualifier() {
        return this.qualifier;
    }

    /**
     * Answers the string value of the version.
     *
     * @return the string representing the version
     * @see #versionString
     */
    public String getVersionString() {
        return this.versionString;
    }

    /**
     * Returns a string representing the version suitible for use as a map key: {@code major_minor_micro}.
     */
    @JsonIgnore
    public String toKeyString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder = stringBuilder
                .append(getMajor()).append('_')
                .append(getMinor()).append('_')
                .append(getMicro());
        return stringBuilder.toString();
    }

    /**
     * Gets the version string of this version.
     *
     * @return the version string
     */
    @Override
    @JsonValue
    public String toString() {
        return this.versionString;
    }

    @Override
    @SuppressWarnings("boxing")
    public int hashCode() {
        // Based only on versionString, matching equals.
        return this.versionString.hashCode();
    }

    @Override
    public boolean equals(final Object object) {
        if (object == this) {
            return true;
        }
        if (object == null) {
            return false;
        }
        if (getClass() != object.getClass()) {
            return false;
        }
        final Version other = (Version) object;
        // Equality is textual: "1.0" and "1.00" differ even though their components match; use
        // equalsSemantic for component equality.
        return this.versionString.equals(other.versionString);
    }

    /**
     * Compares the specified other version to {@code this} based on all the version components, but ignoring the
     * version's string.
     *
     * @param other other version to test equality with
     * @return {@code true} if all version components (an unspecified component counting as 0) and the qualifiers are
     * equal; {@code false} if any one of them is unequal or {@code other} is {@code null}
     */
    public boolean equalsSemantic(final Version other) {
        if (other == this) {
            return true;
        }
        if (other == null) {
            return false;
        }
        // Uses the getters, so an unspecified component equals 0 here and "1" is semantically
        // equal to "1.0".
        return other.getMajor() == getMajor() && other.getMinor() == getMinor() && other.getMicro() == getMicro()
                && other.getNano() == getNano() && other.getQualifier().equals(getQualifier());
    }

    @Override
    public int compareTo(final Version otherVersion) {
        Objects.requireNonNull(otherVersion, "Version must be initialized.");
        if (otherVersion == this) {
            return 0;
        }
        // Compares raw fields, so an unspecified component (-1) sorts before 0 and "1" < "1.0".
        // The final versionString step keeps strings that differ only in case or leading zeros
        // from comparing as 0.
        return ComparisonChain.start()
                .compare(major, otherVersion.major)
                .compare(minor, otherVersion.minor)
                .compare(micro, otherVersion.micro)
                .compare(nano, otherVersion.nano)
                .compare(qualifier, otherVersion.qualifier, NaturalOrderComparator.CASE_INSENSITIVE_ORDER)
                .compare(versionString, otherVersion.versionString, NaturalOrderComparator.CASE_INSENSITIVE_ORDER)
                .result();
    }

    /**
     * Creates and returns a new {@link Version} object from the specified {@code version} string by invoking
     * {@link #parse(String)}, or {@code null} if {@code version} is {@code null}.
     */
    @JsonCreator
    public static Version valueOf(final String version) {
        // Null-tolerant entry point used by Jackson deserialization.
        return version == null ? null : parse(version);
    }
}
