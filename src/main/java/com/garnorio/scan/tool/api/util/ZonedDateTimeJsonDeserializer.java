/*
 * Turns a JSON string token into a ZonedDateTime by trimming it, parsing it as ISO_DATE_TIME and
 * truncating it to milliseconds. An empty string gives null, and any other token type goes to the
 * context's unexpected-token handling.
 */
package com.garnorio.scan.tool.api.util;

import com.fasterxml.jackson.core.JacksonException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

/**
 * All of our ZonedDateTime JSON strings will be parsed in ISO_DATE_TIME
 * format and then converted into a ZonedDateTime.
 *
 */
class ZonedDateTimeJsonDeserializer extends JsonDeserializer<ZonedDateTime> {

    @Override
    public ZonedDateTime deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JacksonException {
        JsonToken t = p.getCurrentToken();
        if (t == JsonToken.VALUE_STRING) {
            String value = p.getText().trim();
            // Because of the trim, whitespace-only strings also yield null.
            if (0 == value.length()) {
                return null;
            }
            // The text's own zone or offset is kept rather than converted; text that does not fit
            // ISO_DATE_TIME throws DateTimeParseException.
            ZonedDateTime zonedDateTime = ZonedDateTime.parse(value, DateTimeFormatter.ISO_DATE_TIME);
            // Sub-millisecond digits are dropped, so a fraction of .123456 becomes .123.
            zonedDateTime = zonedDateTime.truncatedTo(ChronoUnit.MILLIS);
            return zonedDateTime;
        }
        return (ZonedDateTime) ctxt.handleUnexpectedToken(ZonedDateTime.class, p);
    }
}
