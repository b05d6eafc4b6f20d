/*
 * Holds one scanned path's results: the elapsed time, a summary, a region list, fingerprint
 * matches grouped into sorted lists, and four lookup maps from variant, license and family IDs to
 * their beans. JSON output is produced by DldResultsBeanSerializer, named in the annotation,
 * rather than by Jackson's default bean mapping. Every field is set at construction and there are
 * no setters.
 */
package com.garnorio.licensescanner.beans.pojo;

import com.garnorio.licensescanner.serializer.DldResultsBeanSerializer;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

@JsonSerialize(using = DldResultsBeanSerializer.class)
public class DldResultsBean implements Serializable {
	private static final long serialVersionUID = 4761276808463982722L;
	private final String path;
	private final long elapsedTimeMillis;
	private DldSummaryResultsBean summaryBean;
	private List<Region> regions;
	private List<List<BucketMatch>> sortedFingerprintRegions;

	/**
	 * The four maps are final and held by reference, and clear leaves them untouched.
	 */
	private final Map<Integer, LicenseVariantBean> variantsByVariantID;
	private final Map<Integer, LicenseBean> licensesByVariantID;
	private final Map<Integer, LicenseBean> licensesByLicenseID;
	private final Map<Integer, LicenseFamilyBean> licenseFamiliesByLicenseFamilyID;

	public DldResultsBean(String path, long elapsedTimeMillis, DldSummaryResultsBean summaryBean, List<Region> regions, List<List<BucketMatch>> sortedFingerprintRegions,
			Map<Integer, LicenseVariantBean> variantsByVariantID, Map<Integer, LicenseBean> licensesByVariantID, Map<Integer, LicenseBean> licensesByLicenseID,
			Map<Integer, LicenseFamilyBean> licenseFamiliesByLicenseFamilyID) {
		this.path = path;
		this.elapsedTimeMillis = elapsedTimeMillis;
		this.summaryBean = summaryBean;
		this.regions = regions;
		this.sortedFingerprintRegions = sortedFingerprintRegions;
		this.variantsByVariantID = variantsByVariantID;
		this.licensesByVariantID = licensesByVariantID;
		this.licensesByLicenseID = licensesByLicenseID;
		this.licenseFamiliesByLicenseFamilyID = licenseFamiliesByLicenseFamilyID;
	}

	/**
	 * Calls the summary's clear and empties the two lists in place, skipping any of them that is
	 * null. Because these are the same lists that were passed to the constructor, any other holder
	 * of them sees them emptied too. The path, elapsed time and maps keep their values.
	 */
	public void clear() {
		if (summaryBean != null) {
			summaryBean.clear();
		}
		if (regions != null) {
			regions.clear();
		}
		if (sortedFingerprintRegions != null) {
			sortedFingerprintRegions.clear();
		}
	}

	public String getPath() {
		return path;
	}

	public long getElapsedTimeMillis() {
		return elapsedTimeMillis;
	}

	public DldSummaryResultsBean getSummaryBean() {
		return summaryBean;
	}

	public List<Region> getRegions() {
		return regions;
	}

	public List<List<BucketMatch>> getSortedFingerprintRegions() {
		return sortedFingerprintRegions;
	}

	public Map<Integer, LicenseVariantBean> getVariantsByVariantID() {
		return variantsByVariantID;
	}

	public Map<Integer, LicenseBean> getLicensesByVariantID() {
		return licensesByVariantID;
	}

	public Map<Integer, LicenseBean> getLicensesByLicenseID() {
		return licensesByLicenseID;
	}

	public Map<Integer, LicenseFamilyBean> getLicenseFamiliesByLicenseFamilyID() {
		return licenseFamiliesByLicenseFamilyID;
	}

}
