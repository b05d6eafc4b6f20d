package com.garnorio.scan.tool.api.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;

/**
 * All of our ZonedDateTime JSON values will be converted to UTC and formatted into a
 * ISO DateTime string with millisecond precision.
 *
 */
class ZonedDateTimeJsonSerializer extends JsonSerializer<ZonedDateTime> {

    @Override
    public void serialize(ZonedDateTime zonedDateTime, JsonGenerator gen, SerializerProvider provider) throws IOException {
        // A null value writes nothing here, so the generator may be left expecting a value.
        if (zonedDateTime != null) {
            ZonedDateTime utcZonedDateTime = zonedDateTime.withZoneSameInstant(ZoneOffset.UTC);
            // The same instant is always written as UTC with exactly three fractional digits, for
            // example 2020-01-01T00:00:00.000Z.
            String value = TimeUtil.ISO_DATE_TIME_WITH_MILLIS.format(utcZonedDateTime);
            gen.writeString(value);
        }
    }
}
