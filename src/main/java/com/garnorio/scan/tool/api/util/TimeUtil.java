package com.garnorio.scan.tool.api.util;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Objects;

import javax.annotation.Nullable;

/**
 * TimeUtil provides various factory methods encapsulating the use of a Clock with millisecond
 * precision along with helper methods to convert Instants into various literals.
 *
 */
public final class TimeUtil {
    /**
     * Provides the DateTimeFormatter that possesses the API's supported
     * ISO Date Time format with millisecond precision. If you attempt to parse
     * an Instant using this DateTimeFormatter that does not possess the expected
     * format, then a DateTimeParseException will be thrown.
     */
    public static final DateTimeFormatter ISO_DATE_TIME_WITH_MILLIS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

    /**
     * Provides the DateTimeFormatter used by the java.util.Date class to convert a date to a String.
     */
    public static final DateTimeFormatter JAVA_UTIL_DATE = DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss zzz yyyy");

    /**
     * Default system UTC millisecond clock.
     */
    public static final Clock SYSTEM_UTC_CLOCK_MILLIS = Clock.tick(Clock.systemUTC(), Duration.of(1, ChronoUnit.MILLIS));

    private TimeUtil() {
    }

    /**
     * Method to provide an Instant that is determined by the default
     * system {@link Clock} in UTC with millisecond precision.
     *
     * @return an Instant based on the current default
     * millisecond UTC clock.
     */
    public static Instant instant() {
        return Instant.now(SYSTEM_UTC_CLOCK_MILLIS);
    }

    /**
     * Method to parse text into an Instant using the provided DateTimeFormatter.
     * Text that is successfully parsed will then be converted to UTC and truncated
     * to millisecond precision. A DateTimeParseException is thrown when the
     * text being parsed does not match the pattern of the formatter.
     *
     * @param text              the text to parse
     * @param dateTimeFormatter the formatter used to convert text to a ZonedDateTime
     * @return the Instant created from parsing the text, or null if the text was null
     */
    @Nullable
    public static Instant parseInstant(@Nullable CharSequence text, DateTimeFormatter dateTimeFormatter) {
        return parseInstant(text, ChronoUnit.MILLIS, dateTimeFormatter);
    }

    /**
     * Method to parse text into an Instant using the
     * DateTimeFormatter.ISO_DATE_TIME formatter.
     * Text that is successfully parsed will then be converted to UTC and truncated
     * to millisecond precision. A DateTimeParseException is thrown when the
     * text being parsed does not match the pattern of the DateTimeFormatter.ISO_DATE_TIME formatter.
     *
     * @param text the text to parse
     * @return the Instant created from parsing the text, or null if the text was null
     */
    @Nullable
    public static Instant parseInstant(@Nullable CharSequence text) {
        return parseInstant(text, ChronoUnit.MILLIS, DateTimeFormatter.ISO_DATE_TIME);
    }

    /**
     * Method to provide a ZonedDateTime that is determined by the default
     * system {@link Clock} in UTC with millisecond precision.
     *
     * @return a ZonedDateTime based on the current default
     * millisecond UTC clock.
     */
    public static ZonedDateTime zonedDateTime() {
        return ZonedDateTime.now(SYSTEM_UTC_CLOCK_MILLIS);
    }

    /**
     * Method to format an Instant into an ISO_DATE_TIME string with millisecond precision.
     *
     * @param instant the Instant to format
     * @return a string in the ISO_DATE_TIME format with millisecond precision.
     */
    @Nullable
    public static String format(@Nullable Instant instant) {
        return format(instant, ISO_DATE_TIME_WITH_MILLIS);
    }

    /**
     * Method to format an Instant into a string using the provided DateTimeFormatter formatter.
     *
     * @param instant           the Instant to format
     * @param dateTimeFormatter the formatter used to format the string
     * @return a String that formats depends on the formatter used.
     */
    @Nullable
    public static String format(@Nullable Instant instant, DateTimeFormatter dateTimeFormatter) {
        // The formatter is checked before the null instant, so a null formatter throws even when
        // the instant is null.
        Objects.requireNonNull(dateTimeFormatter, "Date time formatter must be initialized.");
        if (null == instant) {
            return null;
        }
        // The output is always rendered in UTC, whatever zone the formatter or the system default
        // uses.
        ZonedDateTime zonedDateTime = toZonedDateTime(instant);
        return zonedDateTime.format(dateTimeFormatter);
    }

    @Nullable
    private static Instant parseInstant(@Nullable CharSequence text, ChronoUnit chronoUnit, DateTimeFormatter dateTimeFormatter) {
        Objects.requireNonNull(chronoUnit, "Chrono unit must be initialized.");
        if (null == text) {
            return null;
        }
        ZonedDateTime zonedDateTime = ZonedDateTime.parse(text, dateTimeFormatter);
        // The result is converted to UTC, then truncated. For example, 10:00:00.123456+02:00
        // becomes 08:00:00.123Z.
        return zonedDateTime.withZoneSameInstant(ZoneOffset.UTC).truncatedTo(chronoUnit).toInstant();
    }

    @Nullable
    private static ZonedDateTime toZonedDateTime(@Nullable Instant instant) {
        return toZonedDateTime(instant, ZoneOffset.UTC);
    }

    @Nullable
    private static ZonedDateTime toZonedDateTime(@Nullable Instant instant, @Nullable ZoneId zoneId) {
        if (null == instant) {
            return null;
        }
        // A null zone falls back to UTC.
        ZoneId parsedZoneId = zoneId != null ? zoneId : ZoneOffset.UTC;
        return ZonedDateTime.ofInstant(instant, parsedZoneId);
    }

}
