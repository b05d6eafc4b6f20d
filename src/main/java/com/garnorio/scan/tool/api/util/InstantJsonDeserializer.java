/*
 * Jackson deserializer that turns an ISO date-time string carrying an offset or zone into an
 * Instant cut to whole milliseconds. An empty or whitespace-only string yields null, and any
 * non-string token goes to the context's unexpected-token handling.
 */
package com.garnorio.scan.tool.api.util;

import com.fasterxml.jackson.core.JacksonException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

class InstantJsonDeserializer extends JsonDeserializer<Instant> {

    @Override
    public Instant deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JacksonException {
        final JsonToken t = jp.getCurrentToken();
        if (t == JsonToken.VALUE_STRING) {
            final String value = jp.getText().trim();
            if (0 == value.length()) {
                return null;
            }

            // Text without an offset or zone cannot build a ZonedDateTime, so it throws
            // DateTimeParseException here.
            ZonedDateTime zonedDateTime = ZonedDateTime.parse(value, DateTimeFormatter.ISO_DATE_TIME);

            // Drop any precision below milliseconds.
            zonedDateTime = zonedDateTime.truncatedTo(ChronoUnit.MILLIS);

            // A fraction of .123456789 seconds comes out as .123.
            return zonedDateTime.toInstant();
        }
        return (Instant) ctxt.handleUnexpectedToken(Instant.class, jp);
    }

}
