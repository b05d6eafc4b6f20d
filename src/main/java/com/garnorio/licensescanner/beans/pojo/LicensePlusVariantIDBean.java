/*
 * Plain data holder joining a license's ID, family ID, name, notes and dump directory with a
 * license variant ID, all filled through setters after the default constructor.
 */
package com.garnorio.licensescanner.beans.pojo;

public class LicensePlusVariantIDBean {

	private int licenseVariantID;
	private int licenseID;
	private int licenseFamilyID;
	private String name;
	private String notes;
	private String dumpDir;

	public int getLicenseID() {
		return licenseID;
	}

	public void setLicenseID(int licenseID) {
		this.licenseID = licenseID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public int getLicenseFamilyID() {
		return licenseFamilyID;
	}

	public void setLicenseFamilyID(int familyID) {
		this.licenseFamilyID = familyID;
	}

	public String getDumpDir() {
		return dumpDir;
	}

	public void setDumpDir(String dumpDir) {
		this.dumpDir = dumpDir;
	}

	@Override
	public String toString() {
		// Fields are joined with "; " and licenseVariantID is left out, so licenseID 7, family 2,
		// name X and unset dumpDir and notes print as "7; 2; X; null; null".
		return "" + licenseID + "; " + licenseFamilyID + "; " + name + "; " + dumpDir + "; " + notes;
	}

	public int getLicenseVariantID() {
		return licenseVariantID;
	}

	public void setLicenseVariantID(int licenseVariantID) {
		this.licenseVariantID = licenseVariantID;
	}

}
