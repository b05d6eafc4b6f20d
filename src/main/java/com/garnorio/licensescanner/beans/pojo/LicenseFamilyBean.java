/*
 * Holds one license family: its ID, name, notes and dumpDir. The three-argument constructor leaves
 * dumpDir null. toString joins ID, name, dumpDir and notes with "; " and no labels, printing null
 * for any string not set.
 */
package com.garnorio.licensescanner.beans.pojo;

import java.io.Serializable;

public class LicenseFamilyBean implements Serializable {
	private static final long serialVersionUID = -8403485779524553183L;
	private int licenseFamilyID;
	private String name;
	private String notes;
	private String dumpDir;
    
	public LicenseFamilyBean() { }
	
	/**
	 * The Integer ID is unboxed into an int field, so null throws NullPointerException.
	 */
	public LicenseFamilyBean(Integer licenseFamilyID, String name, String notes) {
		this.licenseFamilyID = licenseFamilyID;
		this.name = name;
		this.notes = notes;
	}
	
	public LicenseFamilyBean(Integer licenseFamilyID, String name, String notes, String dumpDir) {
		this.licenseFamilyID = licenseFamilyID;
		this.name = name;
		this.notes = notes;
		this.dumpDir = dumpDir;
	}
	
	public int getLicenseFamilyID() {
		return licenseFamilyID;
	}
	public void setLicenseFamilyID(int licenseFamilyID) {
		this.licenseFamilyID = licenseFamilyID;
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
	
	public String getDumpDir() {
		return dumpDir;
	}

	public void setDumpDir(String dumpDir) {
		this.dumpDir = dumpDir;
	}

	@Override
	public String toString() {
		return "" + this.licenseFamilyID + "; " + name +
				"; " + dumpDir + "; " + notes;
	}
}
