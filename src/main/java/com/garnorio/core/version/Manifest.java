/*
 * Holds one build's identity, a Version plus optional build label and build-time text, as a value
 * that Jackson builds from the annotated constructor and writes out through the getters. The build
 * time is kept as raw text and only turned into a Joda DateTime on request, so malformed time text
 * never blocks construction. Equality, hashing and the string form all use the same three fields.
 */
package com.garnorio.core.version;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.telnovia.blackduck.common.api.Version;

import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Manifest {

    /**
     * Fallback used when no manifest can be located; its version is all zeros and its build time
     * is the moment this class was initialized.
     */
    public static final Manifest EMPTY_MANIFEST = new Manifest(new Version(0, 0, 0, 0), "0", DateTime.now().toString());

    /**
     * One static formatter serves every instance, since Joda formatters are immutable and
     * thread-safe.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormat.forPattern("EEE MMM dd HH:mm:ss zzz yyyy"); // Tue Nov 15 02:47:12 UTC 2016

    private final Version version;

    private final Optional<String> build;

    private Optional<String> buildTime;

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @JsonCreator
    public Manifest(
            @JsonProperty("version") final Version version,
            @JsonProperty("build") @Nullable final String build,
            @JsonProperty("buildTime") @Nullable final String buildTime) {
        this.version = version;
        // Null build and build-time arguments, as from JSON missing those keys, become empty
        // Optionals, so the getters never return null.
        this.build = Optional.ofNullable(build);
        this.buildTime = Optional.ofNullable(buildTime);
    }

    public final Version getVersion() {
        return version;
    }

    public final Optional<String> getBuild() {
        return build;
    }

    public final Optional<String> getBuildTime() {
        return buildTime;
    }

    /**
     * Excluded from JSON because it is derived from buildTime; empty, blank or unparseable text
     * all yield an empty Optional, and parse failures are logged at debug level instead of thrown.
     */
    @JsonIgnore
    public final Optional<DateTime> getBuildDateTime() {
        DateTime buildDateTime = null;
        if (buildTime.isPresent()) {
            final String buildTimeString = buildTime.get();
            if (StringUtils.isNotBlank(buildTimeString)) {
                try {
                    buildDateTime = DATE_TIME_FORMATTER.parseDateTime(buildTimeString);
                } catch (final RuntimeException e) {
                    logger.debug("Unable to convert build time, '{}', to date time.", buildTime, e);
                }
            }
        }
        return Optional.ofNullable(buildDateTime);
    }

    @Override
    public int hashCode() {
        return Objects.hash(version, build, buildTime);
    }

    @Override
    public boolean equals(final Object otherObject) {
        if (this == otherObject) {
            return true;
        }
        // Requires the exact same class, so a subclass instance never equals a plain Manifest even
        // with identical fields.
        if ((null == otherObject) || (getClass() != otherObject.getClass())) {
            return false;
        }
        final Manifest otherManifest = (Manifest) otherObject;
        return Objects.equals(version, otherManifest.version) &&
                Objects.equals(build, otherManifest.build) &&
                Objects.equals(buildTime, otherManifest.buildTime);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .omitNullValues()
                .add("version", version)
                .add("build", build.orElse(null))
                .add("buildTime", buildTime.orElse(null))
                .toString();
    }

}
