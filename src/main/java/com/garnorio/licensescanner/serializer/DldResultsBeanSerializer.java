/*
 * Writes a DldResultsBean to JSON through Jackson. The output object holds the elapsed time, the
 * summary bean, and a "regions" array. Each region carries its byte range, its number and a nested
 * "regionables" array. Each regionable becomes one object whose fields depend on its runtime type:
 * VSL family, VSL or fingerprint bucket match. Family names are looked up in the bean's own map
 * keyed by family ID. A null region list or a null regionable list still yields an empty array,
 * because each array's start and end are written outside the null check.
 */
package com.garnorio.licensescanner.serializer;

import com.garnorio.licensescanner.beans.pojo.BucketMatch;
import com.garnorio.licensescanner.beans.pojo.DldResultsBean;
import com.garnorio.licensescanner.beans.pojo.DldSummaryResultsBean;
import com.garnorio.licensescanner.beans.pojo.LicenseFamilyBean;
import com.garnorio.licensescanner.beans.pojo.Region;
import com.garnorio.licensescanner.beans.pojo.Regionable;
import com.garnorio.licensescanner.beans.pojo.VSLBean;
import com.garnorio.licensescanner.beans.pojo.VSLFamilyBean;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Holds no fields, so one instance can serialize any number of beans; everything it writes comes
 * from the value argument.
 */
public class DldResultsBeanSerializer extends JsonSerializer<DldResultsBean> {

    /**
     * Every writeStartObject and writeArrayFieldStart here is closed in reverse order further
     * down, which the generator needs to produce well-formed JSON.
     */
    @Override
    public void serialize(DldResultsBean value, JsonGenerator jgen,
            SerializerProvider provider) throws IOException,
            JsonGenerationException {
        DldSummaryResultsBean summaryBean = value.getSummaryBean();
        List<Region> regions = value.getRegions();
        value.getSortedFingerprintRegions();
        Map<Integer, LicenseFamilyBean> licenseFamiliesByLicenseFamilyId = value
                .getLicenseFamiliesByLicenseFamilyID();
        jgen.writeStartObject();
        jgen.writeNumberField("elapsed_time_millis", value.getElapsedTimeMillis());
        // Jackson picks the serializer for the summary bean's runtime type and writes JSON null if
        // the bean is null.
        jgen.writeObjectField("summary_results", summaryBean);
        jgen.writeArrayFieldStart("regions");
        if (regions != null) {
            for (Region region : regions) {
                List<Regionable> regionables = region.getRegionables();
                jgen.writeStartObject();
                // These are the region's own bounds; each regionable below writes its own
                // start_byte and end_byte as well.
                jgen.writeNumberField("start_byte", region.getStartByte());
                jgen.writeNumberField("end_byte", region.getEndByte());
                jgen.writeNumberField("region_number", region.getRegion());
                jgen.writeArrayFieldStart("regionables");
                if (regionables != null) {
                    for (Regionable regionable : regionables) {
                        jgen.writeStartObject();
                        // The three type checks are separate if statements, not else-if. A
                        // regionable that is none of the three types is written as an empty object
                        // {}.
                        if (regionable instanceof VSLFamilyBean) {
                            VSLFamilyBean foundVSLFamilyBean = (VSLFamilyBean) regionable;
                            jgen.writeStringField("match_type", "VSL_FAMILY");
                            jgen.writeNumberField("license_family_id", foundVSLFamilyBean.getLicenseFamilyID());
                            // The family name is read from the bean's family map by this ID, and
                            // getName is called on the result directly. The map must therefore
                            // hold an entry for every family ID that appears in a region.
                            jgen.writeStringField("license_family_name", licenseFamiliesByLicenseFamilyId.get(foundVSLFamilyBean.getLicenseFamilyID()).getName());
                            // getVsl() is turned into a String with new String(...) before it is
                            // written as vsl_text.
                            jgen.writeStringField("vsl_text", new String(foundVSLFamilyBean.getVsl()));
                            jgen.writeNumberField("start_byte", foundVSLFamilyBean.getStartByte());
                            jgen.writeNumberField("end_byte", foundVSLFamilyBean.getEndByte());
                        }
                        if (regionable instanceof VSLBean) {
                            VSLBean foundVSLBean = (VSLBean) regionable;
                            jgen.writeStringField("match_type", "VSL");
                            jgen.writeNumberField("license_id", foundVSLBean.getLicenseID());
                            jgen.writeStringField("vsl_text", new String(foundVSLBean.getVsl()));
                            jgen.writeNumberField("start_byte", foundVSLBean.getStartByte());
                            jgen.writeNumberField("end_byte", foundVSLBean.getEndByte());
                        }
                        if (regionable instanceof BucketMatch) {
                            BucketMatch bucketMatch = (BucketMatch) regionable;
                            jgen.writeStringField("match_type", "FINGERPRINT");
                            // Fingerprint matches also report an index range (first and last
                            // index), alongside the variant ID and match strength.
                            jgen.writeNumberField("region_start_index", bucketMatch.getFirstIndex());
                            jgen.writeNumberField("region_end_index", bucketMatch.getLastIndex());
                            jgen.writeNumberField("license_variant_id", bucketMatch.getLicenseVariantID());
                            jgen.writeNumberField("match_strength", bucketMatch.getMatchStrength());
                            jgen.writeNumberField("start_byte", bucketMatch.getStartByte());
                            jgen.writeNumberField("end_byte", bucketMatch.getEndByte());
                        }
                        // Closes the per-regionable object opened before the type checks.
                        jgen.writeEndObject();
                    }
                }
                // Closes the regionables array first and then the region object, in the reverse of
                // the order they were opened.
                jgen.writeEndArray();
                jgen.writeEndObject();
            }
        }
        // Closes the regions array and then the root object.
        jgen.writeEndArray();
        jgen.writeEndObject();
    }

}
