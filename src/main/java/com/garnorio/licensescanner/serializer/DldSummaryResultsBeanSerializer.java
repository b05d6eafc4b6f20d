/*
 * Writes a DldSummaryResultsBean as a JSON object with three sections, written in this order:
 * "summary", "vsl_family_summary" and "vsl_summary". Each section is an object wrapping an "items"
 * array. Each item pairs an occurrences count with its SummaryMatchedVariant key under "details".
 * The items follow each map's entry iteration order.
 */
package com.garnorio.licensescanner.serializer;

import com.garnorio.licensescanner.beans.pojo.DldSummaryResultsBean;
import com.garnorio.licensescanner.beans.pojo.SummaryMatchedVariant;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class DldSummaryResultsBeanSerializer extends JsonSerializer<DldSummaryResultsBean> {

    @Override
    public void serialize(DldSummaryResultsBean value, JsonGenerator jgen,
            SerializerProvider provider) throws IOException,
            JsonGenerationException {
        // entrySet is called straight away on all three maps, so none of them may be null. An
        // empty map gives an empty items array.
        Map<SummaryMatchedVariant, Integer> summary = value.getSummary();
        Set<Entry<SummaryMatchedVariant, Integer>> summarySet = summary
                .entrySet();
        Map<SummaryMatchedVariant, Integer> vslSummary = value
                .getVslSummary();
        Set<Entry<SummaryMatchedVariant, Integer>> vslSummarySet = vslSummary
                .entrySet();
        Map<SummaryMatchedVariant, Integer> vslFamilySummary = value
                .getVslFamilySummary();
        Set<Entry<SummaryMatchedVariant, Integer>> vslFamilySummarySet = vslFamilySummary.entrySet();
        jgen.writeStartObject();
        // Wrapping the array in an object under "items" keeps each section an object rather than a
        // bare array.
        jgen.writeObjectFieldStart("summary");
        jgen.writeArrayFieldStart("items");
        for (Entry<SummaryMatchedVariant, Integer> s : summarySet) {
            jgen.writeStartObject();
            // intValue() unboxes the count, so a null count in the map would throw a
            // NullPointerException here.
            jgen.writeNumberField("occurrences", s.getValue().intValue());
            // Jackson picks the serializer for the key's runtime type to write it as the details
            // object.
            jgen.writeObjectField("details", s.getKey());
            jgen.writeEndObject();
        }
        jgen.writeEndArray();
        jgen.writeEndObject();
        // The family section is written before the VSL section, even though their maps were
        // fetched in the opposite order.
        jgen.writeObjectFieldStart("vsl_family_summary");
        jgen.writeArrayFieldStart("items");
        for (Entry<SummaryMatchedVariant, Integer> s : vslFamilySummarySet) {
            jgen.writeStartObject();
            jgen.writeNumberField("occurrences", s.getValue().intValue());
            jgen.writeObjectField("details", s.getKey());
            jgen.writeEndObject();
        }
        jgen.writeEndArray();
        jgen.writeEndObject();
        jgen.writeObjectFieldStart("vsl_summary");
        jgen.writeArrayFieldStart("items");
        for (Entry<SummaryMatchedVariant, Integer> s : vslSummarySet) {
            jgen.writeStartObject();
            jgen.writeNumberField("occurrences", s.getValue().intValue());
            jgen.writeObjectField("details", s.getKey());
            jgen.writeEndObject();
        }
        jgen.writeEndArray();
        jgen.writeEndObject();

        // Closes the root object opened at the start.
        jgen.writeEndObject();
    }

}
