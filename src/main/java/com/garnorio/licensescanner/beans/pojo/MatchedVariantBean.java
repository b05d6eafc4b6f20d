/*
 * Serializable result record for one license variant matched in one file. It holds the match
 * strength and the license, family and variant identity. It also carries the file's download ID,
 * file number and md5sum, the run ID, the first and last fingerprint indexes, and the matched
 * fingerprint pairs, kept both by position and in buckets. equals and hashCode use the strength
 * and the numeric and md5sum identity fields only, ignoring names, indexes, VSLs IDs and the pair
 * collections.
 */
package com.garnorio.licensescanner.beans.pojo;

import java.io.Serializable;
import java.util.List;
import java.util.SortedMap;

public class MatchedVariantBean implements Serializable {

	private static final long serialVersionUID = -7405730821663525008L;

	private double matchStrength;

	/**
	 * -100 marks a license ID that was never set; the seven-argument constructor overwrites it and
	 * the no-argument one keeps it.
	 */
	private int licenseID = -100;

	private String licenseName;

	private int licenseVariantID;

	private String variantName;

	private int downloadID;

	private long fileNumber;

	private String md5sum;

	private int versionRunID;

	/**
	 * Also defaults to -100, but no constructor sets it, so it stays -100 until setLicenseFamilyID
	 * is called.
	 */
	private int licenseFamilyID = -100;

	private int firstFPIndex;

	private int lastFPIndex;

	/**
	 * Matched pairs keyed by an Integer position and iterated in ascending key order; the setter
	 * stores the map reference it is given.
	 */
	private SortedMap<Integer, MatchedFPPair> orderedMatchingFPPairs;

	private List<List<MatchedFPPair>> orderedSortedBuckets;

	private int licenseVSLsID;

	private int licenseFamilyVSLsID;

	public MatchedVariantBean() {
		super();
	}

	public MatchedVariantBean(double matchStrength, int licenseID, String licenseName, int licenseVariantID,
			String variantName, int firstFPIndex, int lastFPIndex) {
		super();
		this.matchStrength = matchStrength;
		this.licenseID = licenseID;
		this.licenseName = licenseName;
		this.licenseVariantID = licenseVariantID;
		this.variantName = variantName;
		this.firstFPIndex = firstFPIndex;
		this.lastFPIndex = lastFPIndex;
	}

	public int getLicenseID() {
		return licenseID;
	}

	public void setLicenseID(int licenseID) {
		this.licenseID = licenseID;
	}

	public String getLicenseName() {
		return licenseName;
	}

	public void setLicenseName(String licenseName) {
		this.licenseName = licenseName;
	}

	public int getLicenseVariantID() {
		return licenseVariantID;
	}

	public void setLicenseVariantID(int licenseVariantID) {
		this.licenseVariantID = licenseVariantID;
	}

	public String getVariantName() {
		return variantName;
	}

	public void setVariantName(String variantName) {
		this.variantName = variantName;
	}

	/**
	 * Starts with md5sum, so an unset md5sum prints as "null: licenseFamilyID: ...". Indexes, pair
	 * collections and the VSLs IDs are omitted.
	 */
	@Override
	public String toString() {
		return "" + md5sum + ": licenseFamilyID: " + licenseFamilyID + "; licenseID: " + licenseID + "; licenseName: "
				+ licenseName + "; licenseVariantID: " + licenseVariantID + "; variantName: " + variantName
				+ "; matchStrength: " + matchStrength;
	}

	public double getMatchStrength() {
		return matchStrength;
	}

	public void setMatchStrength(double matchStrength) {
		this.matchStrength = matchStrength;
	}

	public int getDownloadID() {
		return downloadID;
	}

	public void setDownloadID(int downloadID) {
		this.downloadID = downloadID;
	}

	public long getFileNumber() {
		return fileNumber;
	}

	public void setFileNumber(long fileNumber) {
		this.fileNumber = fileNumber;
	}

	public String getMd5sum() {
		return md5sum;
	}

	public void setMd5sum(String md5sum) {
		this.md5sum = md5sum;
	}

	public int getVersionRunID() {
		return versionRunID;
	}

	public void setVersionRunID(int versionRunID) {
		this.versionRunID = versionRunID;
	}

	public int getLicenseFamilyID() {
		return licenseFamilyID;
	}

	public void setLicenseFamilyID(int familyID) {
		this.licenseFamilyID = familyID;
	}

	@Override
	public boolean equals(Object obj) {
		// matchStrength is compared with ==, so two beans are equal only when their strengths are
		// the exact same double; md5sum is compared null-aware with equals.
		MatchedVariantBean other = (MatchedVariantBean) obj;
		return matchStrength == other.getMatchStrength() && licenseID == other.getLicenseID()
				&& licenseVariantID == other.getLicenseVariantID() && downloadID == other.getDownloadID()
				&& fileNumber == other.getFileNumber()
				&& (md5sum == null ? other.getMd5sum() == null : md5sum.equals(other.getMd5sum()))
				&& versionRunID == other.getVersionRunID() && licenseFamilyID == other.getLicenseFamilyID();
	}

	@Override
	public int hashCode() {
		// Concatenates the fields equals compares, without separators, and hashes the string. For
		// example, strength 0.5, license 3, variant 7, download 0, file 0, null md5sum, run 0 and
		// family -100 give "0.53700null0-100". Different field values can produce the same string,
		// which only causes a hash collision.
		String hashStr = "" + matchStrength + licenseID + licenseVariantID + downloadID + fileNumber + md5sum
				+ versionRunID + licenseFamilyID;

		return hashStr.hashCode();
	}

	public int getFirstFPIndex() {
		return firstFPIndex;
	}

	public void setFirstFPIndex(int firstFPIndex) {
		this.firstFPIndex = firstFPIndex;
	}

	public int getLastFPIndex() {
		return lastFPIndex;
	}

	public void setLastFPIndex(int lastFPIndex) {
		this.lastFPIndex = lastFPIndex;
	}

	public SortedMap<Integer, MatchedFPPair> getOrderedMatchingFPPairs() {
		return orderedMatchingFPPairs;
	}

	public void setOrderedMatchingFPPairs(SortedMap<Integer, MatchedFPPair> orderedMatchingFPPairs) {
		this.orderedMatchingFPPairs = orderedMatchingFPPairs;
	}

	public List<List<MatchedFPPair>> getOrderedSortedBuckets() {
		return orderedSortedBuckets;
	}

	public void setOrderedSortedBuckets(List<List<MatchedFPPair>> orderedSortedBuckets) {
		this.orderedSortedBuckets = orderedSortedBuckets;
	}

	public int getLicenseVSLsID() {
		return licenseVSLsID;
	}

	public void setLicenseVSLsID(int licenseVSLsID) {
		this.licenseVSLsID = licenseVSLsID;
	}

	public int getLicenseFamilyVSLsID() {
		return licenseFamilyVSLsID;
	}

	public void setLicenseFamilyVSLsID(int licenseFamilyVSLsID) {
		this.licenseFamilyVSLsID = licenseFamilyVSLsID;
	}

}
