/*
 * Holds one vsl entry for a license, as raw bytes plus a filtered byte form, together with where
 * it was found: the md5sum and its ID, the version run, and the byte range and region required by
 * Regionable. It is Serializable. The copy constructor yields arrays separate from the source's,
 * while the getters and setters hand over array references as they are.
 */
package com.garnorio.licensescanner.beans.pojo;

import java.io.Serializable;

public class VSLBean implements Regionable, Serializable {

	/**
	 * A fixed serialVersionUID keeps serialized instances readable after recompiling, as long as
	 * the fields stay compatible.
	 */
	private static final long serialVersionUID = -5073967218784544336L;

	/**
	 * Returned by getTypeStr so callers holding a Regionable can tell this type apart.
	 */
	private static final String TYPE_STR = "VSLBean";

	private int licenseVSLsID = 0;
	private int licenseID = 0;
	private byte[] vsl = null;
	private byte[] filteredVSL = null;
	/**
	 * md5sum starts as an empty string, while the byte arrays and resultSchema start null.
	 */
	private String md5sum = "";
	private int versionRunID = 0;
	private int startByte = 0;
	private int endByte = 0;
	private int region = 0;
	private int specialNoteID = 0;
	private String resultSchema = null;
	private long md5sumID = 0L;

	public VSLBean() {

	}

	public VSLBean(int licenseID, byte[] vsl) {
		this.licenseID = licenseID;
		this.vsl = vsl;
	}

	public VSLBean(int licenseID, byte[] vsl, byte[] filteredVSL) {
		this.licenseID = licenseID;
		this.vsl = vsl;
		this.filteredVSL = filteredVSL;
	}

	/**
	 * Copies every field, and clones the byte arrays so that changes to the copy's arrays leave
	 * the source untouched.
	 */
	public VSLBean(VSLBean b) {
		this.licenseVSLsID = b.getLicenseVSLsID();
		this.licenseID = b.getLicenseID();
		if (b.getVsl() != null) {
			this.vsl = b.getVsl().clone();
		}
		if (b.getFilteredVSL() != null) {
			this.filteredVSL = b.getFilteredVSL().clone();
		}
		// When the source md5sum is null the copy keeps its default empty string, so the copy can
		// differ from its source here; a null resultSchema stays null.
		if (b.getMd5sum() != null) {
			this.md5sum = new String(b.getMd5sum());
		}
		if (b.getResultSchema() != null) {
			this.resultSchema = new String(b.getResultSchema());
		}
		this.versionRunID = b.getVersionRunID();
		this.md5sumID = b.getMd5sumID();
		this.startByte = b.getStartByte();
		this.endByte = b.getEndByte();
		this.region = b.getRegion();
		this.specialNoteID = b.getSpecialNoteID();
	}

	public String getTypeStr() {
		return TYPE_STR;
	}

	public int getLicenseID() {
		return licenseID;
	}

	public void setLicenseID(int licenseID) {
		this.licenseID = licenseID;
	}

	/**
	 * Returns the stored array itself, so writes through it change this bean.
	 */
	public byte[] getVsl() {
		return vsl;
	}

	public void setVsl(byte[] vsl) {
		this.vsl = vsl;
	}

	public byte[] getFilteredVSL() {
		return filteredVSL;
	}

	public void setFilteredVSL(byte[] filteredVSL) {
		this.filteredVSL = filteredVSL;
	}

	public int getLicenseVSLsID() {
		return licenseVSLsID;
	}

	public void setLicenseVSLsID(int licenseVSLsID) {
		this.licenseVSLsID = licenseVSLsID;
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

	public int getEndByte() {
		return endByte;
	}

	public void setEndByte(int endByte) {
		this.endByte = endByte;
	}

	public int getStartByte() {
		return startByte;
	}

	public void setStartByte(int startByte) {
		this.startByte = startByte;
	}

	public int getRegion() {
		return region;
	}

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
		return md5sumID;
	}

	public void setMd5sumID(long md5sumID) {
		this.md5sumID = md5sumID;
	}

	public String toString() {
		StringBuilder strBldr = new StringBuilder("VSLBean> md5sum: ");
		strBldr.append(this.md5sum);
		strBldr.append(", license ID: ");
		strBldr.append(this.licenseID);
		strBldr.append(", license VSLs ID: ");
		strBldr.append(this.licenseVSLsID);
		strBldr.append(", VSL: ");
		// Decodes the byte arrays with the platform default charset, and a null array appends the
		// text null.
		strBldr.append(this.vsl == null ? null : new String(this.vsl));
		strBldr.append(", filtered VSL: ");
		strBldr.append(this.filteredVSL == null ? null : new String(this.filteredVSL));
		strBldr.append(", versionRunID: ");
		strBldr.append(this.versionRunID);
		strBldr.append(", startByte: ");
		strBldr.append(this.startByte);
		strBldr.append(", endByte: ");
		strBldr.append(this.endByte);
		strBldr.append(", region: ");
		strBldr.append(this.region);
		strBldr.append(", specialNoteID: ");
		strBldr.append(this.specialNoteID);
		strBldr.append(", resultSchema: ");
		strBldr.append(this.resultSchema);
		strBldr.append(", md5sumID: ");
		strBldr.append(this.md5sumID);
		return strBldr.toString();
	}

}
