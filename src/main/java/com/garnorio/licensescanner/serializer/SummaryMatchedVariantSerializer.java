/*
 * Writes a SummaryMatchedVariant as a flat JSON object holding the family ID, family name, license
 * ID and license name. Either ID that equals -100 is written as JSON null instead of a number.
 */
package com.garnorio.licensescanner.serializer;

import com.garnorio.licensescanner.beans.pojo.SummaryMatchedVariant;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

public class SummaryMatchedVariantSerializer extends JsonSerializer<SummaryMatchedVariant> {

    @Override
    public void serialize(SummaryMatchedVariant value, JsonGenerator jgen,
            SerializerProvider provider) throws IOException,
            JsonGenerationException {
        jgen.writeStartObject();
        // For example, a family ID of -100 gives "license_family_id": null, and an ID of 7 gives
        // "license_family_id": 7.
        if (value.getLicenseFamilyID() == -100) {
            jgen.writeNullField("license_family_id");
        } else {
            jgen.writeNumberField("license_family_id",
                    value.getLicenseFamilyID());
        }
        jgen.writeStringField("license_family_name",
                value.getLicenseFamilyName());
        // The license ID is checked independently, so one ID can be null while the other is a
        // number.
        if (value.getLicenseID() == -100) {
            jgen.writeNullField("license_id");
        } else {
            jgen.writeNumberField("license_id", value.getLicenseID());
        }
        jgen.writeStringField("license_name", value.getLicenseName());
        jgen.writeEndObject();
    }

}
