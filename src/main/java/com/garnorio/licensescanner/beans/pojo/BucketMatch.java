/*
 * Records one license fingerprint match within a file: which license and variant matched, how
 * strongly, the matched fingerprint pairs, and where the match lies as index and byte ranges plus
 * a region number. It implements Regionable by supplying its type string and the byte and region
 * accessors, and it is Serializable. Instances sort by matchStrength alone, in ascending order,
 * and md5sumID is guarded so that only values of 1 or more can be stored or read.
 */
package com.garnorio.licensescanner.beans.pojo;

import java.io.Serializable;
import java.util.List;

public class BucketMatch implements Comparable<BucketMatch>, Regionable, Serializable {
	/**
	 * Changing this value makes instances serialized under the old value fail to deserialize.
	 */
	private static final long	serialVersionUID	= 2299124399700430266L;
	private static final String TYPE_STR = "BucketMatch";
	private int licenseID;
	private double matchStrength;
	private int licenseVariantID;
	private List<MatchedFPPair> fingerprints;
	private String md5sum;
	private int versionRunID;

	private int firstIndex = 0;
	private int lastIndex = 0;
	private int startByte = 0;
	private int endByte = 0;
	private int region = 0;
	private int specialNoteID = 0;
	/**
	 * Starts at 0, which getMd5sumID rejects, so reading the ID before a valid setMd5sumID call
	 * throws.
	 */
	private long md5sumID = 0;
	private String resultSchema = null;

	@Override public String getTypeStr() {
		return TYPE_STR;
	}

	public int getLicenseID() {
		return licenseID;
	}

	public void setLicenseID(int licenseID) {
		this.licenseID = licenseID;
	}

	public double getMatchStrength() {
		return matchStrength;
	}

	public void setMatchStrength(double matchStrength) {
		this.matchStrength = matchStrength;
	}

	public int getLicenseVariantID() {
		return licenseVariantID;
	}

	public void setLicenseVariantID(int licenseVariantID) {
		this.licenseVariantID = licenseVariantID;
	}

	public List<MatchedFPPair> getFingerprints() {
		return fingerprints;
	}

	public void setFingerprints(List<MatchedFPPair> fingerprints) {
		this.fingerprints = fingerprints;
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

	/**
	 * Compares only matchStrength, so matches for different licenses with equal strength compare
	 * as 0. A NaN strength fails both tests and also compares as 0 against anything. Sorting a
	 * list with this order puts the weakest match first.
	 */
	@Override
	public int compareTo(BucketMatch that) {
		if (this.matchStrength < that.getMatchStrength())
			return -1;
		if (this.matchStrength > that.getMatchStrength())
			return 1;

		return 0;
	}

	@Override
	public String toString() {
		StringBuilder strBldr = new StringBuilder("BucketMatch> md5sum: ");
		strBldr.append(this.md5sum);
		strBldr.append(", md5sum ID: ");
		strBldr.append(this.md5sumID);
		strBldr.append(", License ID: ");
		strBldr.append(this.licenseID);
		strBldr.append(", License Variant ID: ");
		strBldr.append(this.licenseVariantID);
		strBldr.append(", Match Strength: ");
		strBldr.append(this.matchStrength);
		strBldr.append(", firstIndex: ");
		strBldr.append(this.firstIndex);
		strBldr.append(", lastIndex: ");
		strBldr.append(this.lastIndex);
		strBldr.append(", startByte: ");
		strBldr.append(this.startByte);
		strBldr.append(", endByte: ");
		strBldr.append(this.endByte);
		strBldr.append(", region: ");
		strBldr.append(this.region);
		strBldr.append(", Special Note ID: ");
		strBldr.append(this.specialNoteID);
		strBldr.append(", Result Schema: ");
		strBldr.append(this.resultSchema);
		return strBldr.toString();
	}

	public int getFirstIndex() {
		return firstIndex;
	}

	public void setFirstIndex(int firstIndex) {
		this.firstIndex = firstIndex;
	}

	public int getLastIndex() {
		return lastIndex;
	}

	public void setLastIndex(int lastIndex) {
		this.lastIndex = lastIndex;
	}

	@Override
	public int getStartByte() {
		return startByte;
	}

	@Override
	public void setStartByte(int firstByte) {
		this.startByte = firstByte;
	}

	@Override
	public int getEndByte() {
		return endByte;
	}

	@Override
	public void setEndByte(int lastByte) {
		this.endByte = lastByte;
	}

	@Override
	public int getRegion() {
		return region;
	}

	@Override
	public void setRegion(int region) {
		this.region = region;
	}

	public int getSpecialNoteID() {
		return specialNoteID;
	}

	public void setSpecialNoteID(int specialNoteID) {
		this.specialNoteID = specialNoteID;
	}

	public String getResultSchema() {
		return resultSchema;
	}

	public void setResultSchema(String resultSchema) {
		this.resultSchema = resultSchema;
	}

	public long getMd5sumID() {
		if (md5sumID < 1) {
			throw new RuntimeException("md5sumID is not allowed to be < 1");
		} else {
			return md5sumID;
		}
	}

	/**
	 * A value below 1, such as 0 or -5, throws and leaves the stored ID unchanged.
	 */
	public void setMd5sumID(long md5sumID) {
		if (md5sumID < 1) {
			throw new RuntimeException("md5sumID is not allowed to be < 1");
		} else {
			this.md5sumID = md5sumID;
		}
	}

}
