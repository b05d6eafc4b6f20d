/*
 * Holds one fingerprint: a long hash, its position index, the line and byte range it covers, and
 * both a filtered and an original form of its text. The two full constructors fill different
 * subsets of fields. The first sets the fingerprint ID and license variant ID but leaves the byte
 * range at 0. The second sets the byte range but leaves both IDs at 0. The no-argument constructor
 * with setters fills any field afterwards. Instances are Serializable, with a fixed
 * serialVersionUID.
 */
package com.garnorio.licensescanner.beans.pojo;

import java.io.Serializable;

public class FingerprintBean implements Serializable {
	private static final long serialVersionUID = -5815247823113354702L;
	private int fingerprintID;
	private int licenseVariantID;
	private long fingerprint;
	private int idx;
	private int startLine;
	private int endLine;
	private String filteredText;
	private String origText;
	private int startByte;
	private int endByte;

	public FingerprintBean() { }
	
	/**
	 * startByte and endByte keep their default 0 here.
	 */
	public FingerprintBean(int fpID, int licVarID, long fp, int idx, int startLn, int endLn, String filteredText, String origText) {
		this.fingerprintID = fpID;
		this.licenseVariantID = licVarID;
		this.fingerprint = fp;
		this.idx = idx;
		this.startLine = startLn;
		this.endLine = endLn;
		this.filteredText = filteredText;
		this.origText = origText;
	}

	/**
	 * The offset argument becomes idx. fingerprintID and licenseVariantID stay 0, so a bean built
	 * this way names no license variant until the setters run.
	 */
	public FingerprintBean(long hash, int offset, int startLine, int endLine, String filteredText,
			String origText, int startByte, int endByte) {
		this.fingerprint = hash;
		this.idx = offset;
		this.startLine = startLine;
		this.endLine = endLine;
		this.filteredText = filteredText;
		this.origText = origText;
		this.startByte = startByte;
		this.endByte = endByte;
	}

	public int getFingerprintID() {
		return fingerprintID;
	}
	public void setFingerprintID(int fingerprintID) {
		this.fingerprintID = fingerprintID;
	}
	public long getFingerprint() {
		return fingerprint;
	}
	public void setFingerprint(long fingerprint) {
		this.fingerprint = fingerprint;
	}
	public int getIdx() {
		return idx;
	}
	public void setIdx(int idx) {
		this.idx = idx;
	}
	public int getStartLine() {
		return startLine;
	}
	public void setStartLine(int startLine) {
		this.startLine = startLine;
	}
	public int getEndLine() {
		return endLine;
	}
	public void setEndLine(int endLine) {
		this.endLine = endLine;
	}
	public String getFilteredText() {
		return filteredText;
	}
	public void setFilteredText(String filteredText) {
		this.filteredText = filteredText;
	}
	public String getOrigText() {
		return origText;
	}
	public void setOrigText(String origText) {
		this.origText = origText;
	}
	public int getLicenseVariantID() {
		return licenseVariantID;
	}
	public void setLicenseVariantID(int licenseVariantID) {
		this.licenseVariantID = licenseVariantID;
	}

	
	public int getStartByte() {
		return startByte;
	}

	public void setStartByte(int startByte) {
		this.startByte = startByte;
	}

	public int getEndByte() {
		return endByte;
	}

	public void setEndByte(int endByte) {
		this.endByte = endByte;
	}

	/**
	 * Prints both full texts, so the output can be long. It ends with a newline, so beans appended
	 * one after another print one per line.
	 */
	@Override
	public String toString() {
		StringBuilder strBldr = new StringBuilder();
		strBldr.append("FingerprintBean [");
		strBldr.append("fingerprintID = ");
		strBldr.append(fingerprintID);
		strBldr.append(", licenseVariantID = ");
		strBldr.append(licenseVariantID);
		strBldr.append(", fingerprint = ");
		strBldr.append(fingerprint);
		strBldr.append(", idx = ");
		strBldr.append(idx);
		strBldr.append(", startLine = ");
		strBldr.append(startLine);
		strBldr.append(", endLine = ");
		strBldr.append(endLine);
		strBldr.append(", filteredText = ");
		strBldr.append(filteredText);
		strBldr.append(", origText = ");
		strBldr.append(origText);
		strBldr.append(", startByte= ");
		strBldr.append(startByte);
		strBldr.append(", endByte = ");
		strBldr.append(endByte);
		strBldr.append("]");
		strBldr.append("\n");
		return strBldr.toString();
	}
}
