/*
 * Holds three tallies of match counts keyed by SummaryMatchedVariant and renders them as a
 * plain-text report. The tallies are plain fingerprint matches, VSL matches that name a license
 * version, and VSL family matches that do not. JSON output goes through
 * DldSummaryResultsBeanSerializer instead of toString. The constructor and setters store the
 * caller's maps by reference, so clear empties those same maps.
 */
package com.garnorio.licensescanner.beans.pojo;

import com.garnorio.licensescanner.serializer.DldSummaryResultsBeanSerializer;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

@JsonSerialize(using = DldSummaryResultsBeanSerializer.class)
public class DldSummaryResultsBean {
	private Map<SummaryMatchedVariant, Integer> summary;
	private Map<SummaryMatchedVariant, Integer> vslSummary;
	private Map<SummaryMatchedVariant, Integer> vslFamilySummary;
	
	public DldSummaryResultsBean(Map<SummaryMatchedVariant, Integer> summary, Map<SummaryMatchedVariant, Integer> vslSummary,
			 	Map<SummaryMatchedVariant, Integer> vslFamilySummary) {
		this.summary = summary;
		this.vslSummary = vslSummary;
		this.vslFamilySummary = vslFamilySummary;
	}

	/**
	 * Null maps are skipped so a bean with only some tallies can still be cleared; the map objects
	 * remain, only their entries go.
	 */
	public void clear() {
		if (summary != null)
			summary.clear();
		if (vslSummary != null)
			vslSummary.clear();
		if (vslFamilySummary != null)
			vslFamilySummary.clear();
	}
	
	public Map<SummaryMatchedVariant, Integer> getSummary() {
		return summary;
	}

	public void setSummary(Map<SummaryMatchedVariant, Integer> summary) {
		this.summary = summary;
	}

	public Map<SummaryMatchedVariant, Integer> getVslSummary() {
		return vslSummary;
	}

	public void setVslSummary(Map<SummaryMatchedVariant, Integer> vslSummary) {
		this.vslSummary = vslSummary;
	}

	public Map<SummaryMatchedVariant, Integer> getVslFamilySummary() {
		return vslFamilySummary;
	}

	public void setVslFamilySummary(
			Map<SummaryMatchedVariant, Integer> vslFamilySummary) {
		this.vslFamilySummary = vslFamilySummary;
	}

	/**
	 * Copies the entries into a list, sorts it by count from high to low, and rebuilds a
	 * LinkedHashMap so iteration keeps that order. For example, {A=2, B=5, C=3} comes back as B=5,
	 * C=3, A=2. Collections.sort is stable, so equal counts keep the input map's iteration order.
	 * A null map or a null count throws NullPointerException.
	 */
	private Map<SummaryMatchedVariant, Integer> reverseSortByValue(Map<SummaryMatchedVariant, Integer> map) {
		List<Map.Entry<SummaryMatchedVariant, Integer>> list =
			new LinkedList<>(map.entrySet());
		Collections.sort(list, new Comparator<Map.Entry<SummaryMatchedVariant, Integer>>() {
		    @Override
			public int compare(Entry<SummaryMatchedVariant, Integer> arg0, Entry<SummaryMatchedVariant, Integer> arg1) {
		    	// Counts are widened to double only for comparing; returning 1 when the first
		    	// count is smaller puts larger counts ahead.
		    	double arg0ms = arg0.getValue().intValue();
		    	double arg1ms = arg1.getValue().intValue();
		    	if (arg0ms < arg1ms) {
		    		return 1; // really counterintuitive but is correct behavior
		    	} else if (arg0ms > arg1ms) {
					return -1;
		    	} else {
		    		return 0;
		    	}
			}
		});
		
		Map<SummaryMatchedVariant, Integer> result = new LinkedHashMap<>();
		for (Map.Entry<SummaryMatchedVariant, Integer> entry: list) {
		    result.put(entry.getKey(), entry.getValue());
		}
		return result;
	}
	
	@Override
	public String toString() {
		StringBuilder strBldr = new StringBuilder();
		strBldr.append("====================== SUMMARY =====================");
		strBldr.append("\n");
		strBldr.append("FINGERPRINT MATCHES");
		strBldr.append("\n");
		strBldr.append("occurrences license");
		strBldr.append("\n");
		strBldr.append("----------- --------------------------------");
		strBldr.append("\n");
		// Each section needs its map to be non-null, since reverseSortByValue reads its entry set.
		Map<SummaryMatchedVariant, Integer> orderedSummary = reverseSortByValue(summary);
		for (Entry<SummaryMatchedVariant, Integer> e : orderedSummary.entrySet()) {
			SummaryMatchedVariant smv = e.getKey();
			// %11d right-aligns the count in an 11-character column under the dashed header, so 42
			// prints as nine spaces then 42.
			strBldr.append(
				String.format("%11d", e.getValue()) + " " + smv.getLicenseName());
			strBldr.append("\n");
		}
		strBldr.append("\n");
		strBldr.append("VSL MATCHES (LICENSES VERSIONS SPECIFIED)");
		strBldr.append("\n");
		strBldr.append("occurrences license");
		strBldr.append("\n");
		strBldr.append("----------- --------------------------------");
		strBldr.append("\n");
		Map<SummaryMatchedVariant, Integer> orderedVSLSummary = reverseSortByValue(vslSummary);
		for (Entry<SummaryMatchedVariant, Integer> e : orderedVSLSummary.entrySet()) {
			SummaryMatchedVariant smv = e.getKey();
			strBldr.append(
				String.format("%11d", e.getValue()) + " " + smv.getLicenseName());
			strBldr.append("\n");
		}
		strBldr.append("\n");
		strBldr.append("VSL FAMILY MATCHES (LICENSE VERSIONS NOT SPECIFIED)");
		strBldr.append("\n");
		strBldr.append("occurrences license");
		strBldr.append("\n");
		strBldr.append("----------- --------------------------------");
		strBldr.append("\n");
		Map<SummaryMatchedVariant, Integer> orderedVSLFamilySummary = reverseSortByValue(vslFamilySummary);
		for (Entry<SummaryMatchedVariant, Integer> e : orderedVSLFamilySummary.entrySet()) {
			SummaryMatchedVariant smv = e.getKey();
			// This section prints the family name rather than the license name, matching its
			// header for matches without a version.
			strBldr.append(
				String.format("%11d", e.getValue()) + " " + smv.getLicenseFamilyName());
			strBldr.append("\n");
		}

		return strBldr.toString();
	}
}
