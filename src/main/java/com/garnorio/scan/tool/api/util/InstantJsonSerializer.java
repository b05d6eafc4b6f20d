/*
 * Jackson serializer that writes an Instant as a string at UTC offset using
 * TimeUtil.ISO_DATE_TIME_WITH_MILLIS, the output counterpart of InstantJsonDeserializer.
 */
package com.garnorio.scan.tool.api.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;

class InstantJsonSerializer extends JsonSerializer<Instant> {
    @Override
    public void serialize(Instant instant, JsonGenerator gen, SerializerProvider provider) throws IOException {
        // A null instant makes this call write no token at all.
        if (null != instant) {

            // Serializes the instant at offset 0 (UTC)
            final ZonedDateTime zonedDateTime = ZonedDateTime.ofInstant(instant, ZoneOffset.UTC);
            final String value = TimeUtil.ISO_DATE_TIME_WITH_MILLIS.format(zonedDateTime);

            gen.writeString(value);
        }
    }
}
