/*
 * Names a matched license, or its family, for result summaries, and instances act as keys in the
 * summary maps of UberResultsBean. Jackson writes instances through
 * SummaryMatchedVariantSerializer instead of its default bean mapping.
 */
package com.garnorio.licensescanner.beans.pojo;

import com.garnorio.licensescanner.serializer.SummaryMatchedVariantSerializer;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

@JsonSerialize(using = SummaryMatchedVariantSerializer.class)
public class SummaryMatchedVariant {

	/**
	 * Both IDs default to -100 until a constructor or setter assigns them.
	 */
	private int licenseID = -100;
	private String licenseName;
	private int licenseFamilyID = -100;
	private String licenseFamilyName;

	public SummaryMatchedVariant() {

	}

	public SummaryMatchedVariant(int licenseID, String licenseName) {
		this.licenseID = licenseID;
		this.licenseName = licenseName;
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

	@Override
	public boolean equals(Object obj) {
		// Equality compares licenseID only, so names and family fields play no part; the argument
		// is cast directly.
		SummaryMatchedVariant smv = (SummaryMatchedVariant) obj;
		return this.licenseID == smv.licenseID;
	}

	@Override
	public int hashCode() {
		// Hashes the license name when it is set and otherwise the family name, so at least one of
		// the two must be set before an instance is hashed.
		if (licenseName != null) {
			return licenseName.hashCode();
		} else {
			return licenseFamilyName.hashCode();
		}
	}

	public int getLicenseFamilyID() {
		return licenseFamilyID;
	}

	public void setLicenseFamilyID(int licenseFamilyID) {
		this.licenseFamilyID = licenseFamilyID;
	}

	public String getLicenseFamilyName() {
		return licenseFamilyName;
	}

	public void setLicenseFamilyName(String licenseFamilyName) {
		this.licenseFamilyName = licenseFamilyName;
	}

	public String toString() {
		return "License ID: " + licenseID + ", name: " + licenseName;
	}
}
