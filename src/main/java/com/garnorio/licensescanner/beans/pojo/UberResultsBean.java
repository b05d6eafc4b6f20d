/*
 * Bundles the results of a scan: per-file lists of RegionMatchBean keyed by a string, and three
 * maps from SummaryMatchedVariant to Integer. All four maps stay null until set.
 */
package com.garnorio.licensescanner.beans.pojo;

import java.util.List;
import java.util.Map;

public class UberResultsBean {

	/**
	 * Lookups in these maps use SummaryMatchedVariant equality, which compares licenseID, and its
	 * hashCode, which uses the license name or the family name.
	 */
	private Map<SummaryMatchedVariant, Integer> summary;
	private Map<String, List<RegionMatchBean>> fileResults;
	private Map<SummaryMatchedVariant, Integer> vslSummary;
	private Map<SummaryMatchedVariant, Integer> vslFamilySummary;
	
	public Map<SummaryMatchedVariant, Integer> getSummary() {
		return summary;
	}
	public void setSummary(Map<SummaryMatchedVariant, Integer> summary) {
		this.summary = summary;
	}
	public Map<String, List<RegionMatchBean>> getFileResults() {
		return fileResults;
	}
	public void setFileResults(Map<String, List<RegionMatchBean>> fileResults) {
		this.fileResults = fileResults;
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
	public void setVslFamilySummary(Map<SummaryMatchedVariant, Integer> vslFamilySummary) {
		this.vslFamilySummary = vslFamilySummary;
	}
	
}
