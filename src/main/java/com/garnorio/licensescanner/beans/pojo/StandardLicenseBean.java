/*
 * Links a string standard license ID to a numeric license ID and carries a compromise flag.
 */
package com.garnorio.licensescanner.beans.pojo;

public class StandardLicenseBean {

	private String standardLicenseID;
	private int licenseID;
	private boolean compromise;

	public String getStandardLicenseID() {
		return standardLicenseID;
	}

	public void setStandardLicenseID(String standardLicenseID) {
		this.standardLicenseID = standardLicenseID;
	}

	public int getLicenseID() {
		return licenseID;
	}

	public void setLicenseID(int licenseID) {
		this.licenseID = licenseID;
	}

	public boolean isCompromise() {
		return compromise;
	}

	public void setCompromise(boolean compromise) {
		this.compromise = compromise;
	}

	/**
	 * Renders all three fields in one line, for example "standardLicenseID: X; licenseID: 7;
	 * compromise? false"; a null ID prints as null.
	 */
	public String toString() {
		return "standardLicenseID: " + standardLicenseID + "; licenseID: " + licenseID + "; compromise? " + compromise;
	}

}
