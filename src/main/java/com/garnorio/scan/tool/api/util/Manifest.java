/*
 * Holds a version plus an optional build id and build-time text, built by Jackson from the
 * version, build and buildTime properties. The build time stays a string and is parsed only when
 * getBuildDateTime is called, using an English day, month, time, zone, year pattern; parse
 * failures are logged and give empty. Equality and hashing compare all three fields, the two
 * optional ones as Optionals.
 */
package com.garnorio.scan.tool.api.util;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.telnovia.blackduck.common.api.Version;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Manifest { // NOSONAR
    /**
     * Its build time is the moment the class is initialized, formatted by TimeUtil, so it differs
     * between runs.
     */
    public static final Manifest EMPTY_MANIFEST = new Manifest(new Version(0, 0, 0, 0), "0", TimeUtil.format(TimeUtil.instant()));
    /**
     * The fixed English locale makes day and month names parse the same whatever the default
     * locale is.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss zzz yyyy", Locale.ENGLISH);

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    private final Version version;
    private final Optional<String> build;
    private Optional<String> buildTime;

    /**
     *
     * @param version - required
     * @param build - optional
     * @param buildTime - optional
     */
    @JsonCreator
    public Manifest(@JsonProperty("version") final Version version, @JsonProperty("build") @Nullable final String build, @JsonProperty("buildTime") @Nullable final String buildTime) {
        this.version = version;
        // A null build or build time is stored as an empty Optional, so these getters do not
        // return null.
        this.build = Optional.ofNullable(build);
        this.buildTime = Optional.ofNullable(buildTime);
    }

    public final Version getVersion() { return version; }

    public final Optional<String> getBuild() { return build; }

    public final Optional<String> getBuildTime() { return buildTime; }

    /**
     * @return The build time parsed from the build time string, or empty if
     * it is missing, blank or cannot be parsed.
     */
    @JsonIgnore
    public final Optional<Instant> getBuildDateTime() {
        Instant buildDateTime = null;
        if (buildTime.isPresent()) {
            final String buildTimeString = buildTime.get();
            // A blank string is treated like a missing one and skips parsing.
            if (StringUtils.isNotBlank(buildTimeString)) {
                try {
                    buildDateTime = TimeUtil.parseInstant(buildTimeString, DATE_TIME_FORMATTER);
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

        // Comparing exact classes means an instance of a subclass never equals a plain Manifest.
        if (null == otherObject || getClass() != otherObject.getClass()) {
            return false;
        }

        final Manifest otherManifest = (Manifest) otherObject;
        return Objects.equals(version, otherManifest.version)
                && Objects.equals(build, otherManifest.build)
                && Objects.equals(buildTime, otherManifest.buildTime);
    }

    @Override
    public String toString() {
        // Empty build fields become null here and are left out of the text.
        return MoreObjects.toStringHelper(this)
                .omitNullValues()
                .add("version", version)
                .add("build", build.orElse(null))
                .add("buildTime", buildTime.orElse(null))
                .toString();
    }
}
