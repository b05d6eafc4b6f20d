/*
 * Holds one license: its ID, the ID of its family, a name, free-text notes and a dumpDir string.
 * toString renders all five fields on one line.
 */
package com.garnorio.licensescanner.beans.pojo;

import java.io.Serializable;

public class LicenseBean implements Serializable {
	private static final long serialVersionUID = -1124421567108851987L;
	private int licenseID;
	private int licenseFamilyID;
	private String name;
	private String notes;
	private String dumpDir;
	
	public LicenseBean() { }
	
	/**
	 * licenseID is unboxed into an int field, so passing null throws NullPointerException.
	 */
	public LicenseBean(Integer licenseID, int licenseFamilyID, String name, String notes, String dumpDir) {
		this.licenseID = licenseID;
		this.licenseFamilyID = licenseFamilyID;
		this.name = name;
		this.notes = notes;
		this.dumpDir = dumpDir;
	}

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
	public void setLicenseFamilyID(int licenseFamilyID) {
		this.licenseFamilyID = licenseFamilyID;
	}
	public String getDumpDir() {
		return dumpDir;
	}
	public void setDumpDir(String dumpDir) {
		this.dumpDir = dumpDir;
	}
	/**
	 * The output order differs from the constructor's order: notes comes last, after dumpDir, and
	 * unset strings print as null.
	 */
	@Override
	public String toString() {
		return "license ID: " + licenseID + "; license family ID: " + licenseFamilyID +
				"; name: " + name + "; dumpDir: " + dumpDir + "; notes: " + notes;
	}
}
