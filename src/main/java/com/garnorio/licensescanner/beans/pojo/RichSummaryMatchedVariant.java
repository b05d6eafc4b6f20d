/*
 * Counts occurrences of one license and variant pair, and can serve as a hash key because identity
 * rests only on those two IDs. The download ID and occurrence count are carried along without
 * affecting equality.
 */
package com.garnorio.licensescanner.beans.pojo;

public class RichSummaryMatchedVariant {

	private int downloadID;
	private int licenseID;
	private int liceneseVariantID;

	private int occurrences = 0;

	
	public RichSummaryMatchedVariant() {

	}
	
	public RichSummaryMatchedVariant(int licenseID, int licenseVariantID) {
		this.licenseID = licenseID;
		this.liceneseVariantID = licenseVariantID;
	}
	
	public int getLicenseID() {
		return licenseID;
	}

	public void setLicenseID(int licenseID) {
		this.licenseID = licenseID;
	}

	public int getVariantID() {
		return liceneseVariantID;
	}

	public void setVariantID(int licenseVariantID) {
		this.liceneseVariantID = licenseVariantID;
	}

	@Override
	public boolean equals(Object obj) {
		// Casts the argument directly, so it expects another instance of this class.
		RichSummaryMatchedVariant smv = (RichSummaryMatchedVariant) obj;
		return licenseID == smv.licenseID && liceneseVariantID == smv.liceneseVariantID;
	}

	@Override
	public int hashCode() {
		// Hashes the joined text of both IDs, so IDs 5 and 12 give the hash of "5 12" and pairs
		// that are equal under equals hash alike.
		return (this.licenseID + " " + this.liceneseVariantID).hashCode();
	}

	public int getDownloadID() {
		return downloadID;
	}

	public void setDownloadID(int downloadID) {
		this.downloadID = downloadID;
	}

	public int getOccurrences() {
		return occurrences;
	}

	public void setOccurrences(int occurrances) {
		this.occurrences = occurrances;
	}
	
}
