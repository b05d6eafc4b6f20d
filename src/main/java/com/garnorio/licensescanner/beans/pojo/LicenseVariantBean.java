/*
 * Serializable data holder for one license variant: its own ID, the ID of the license it belongs
 * to, a name, notes, a content string and a dump file name. It can be built empty and filled
 * through setters, or filled at once through the six-argument constructor.
 */
package com.garnorio.licensescanner.beans.pojo;

import java.io.Serializable;

public class LicenseVariantBean implements Serializable {

	private static final long serialVersionUID = 6050909733272956682L;

	private String name;

	private int licenseVariantID;

	private int licenseID;

	private String content;

	private String notes;

	private String dumpFile;

	public LicenseVariantBean() {
		super();
	}

	/**
	 * licenseVariantID arrives as an Integer and is unboxed into the int field, so passing null
	 * throws NullPointerException; the argument order puts notes before content.
	 */
	public LicenseVariantBean(Integer licenseVariantID, int licenseID, String name, String notes, String content, String dumpFile) {
		super();
		this.licenseVariantID = licenseVariantID;
		this.licenseID = licenseID;
		this.name = name;
		this.notes = notes;
		this.content = content;
		this.dumpFile = dumpFile;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getLicenseVariantID() {
		return licenseVariantID;
	}

	public void setLicenseVariantID(int licenseVariantID) {
		this.licenseVariantID = licenseVariantID;
	}

	public int getLicenseID() {
		return licenseID;
	}

	public void setLicenseID(int licenseID) {
		this.licenseID = licenseID;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public String getDumpFile() {
		return dumpFile;
	}

	public void setDumpFile(String dumpFile) {
		this.dumpFile = dumpFile;
	}

	@Override
	public String toString() {
		// Leaves out licenseID and content, so a long content string never enters the output.
		return "" + licenseVariantID + "; " + name + "; " + dumpFile + "; " + notes;
	}

}
