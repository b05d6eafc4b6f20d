/*
 * Mutable bean pairing an int license ID with a standard-license ID string and a compromise flag.
 * The three-argument constructor takes the ID as an Integer and unboxes it into the int field, so
 * passing null throws NullPointerException.
 */
package com.garnorio.licensescanner.beans.pojo;

public class BDSBasicMapping {
	private int licenseID;
	private String standardLicenseID;
	private boolean compromise;

	public BDSBasicMapping() {

	}
	
	public BDSBasicMapping(Integer licenseID, String standardLicenseID, boolean compromise) {
		this.licenseID = licenseID;
		this.standardLicenseID = standardLicenseID;
		this.compromise = compromise;
	}

	public int getLicenseID() {
		return licenseID;
	}

	public void setLicenseID(int licenseID) {
		this.licenseID = licenseID;
	}

	public String getStandardLicenseID() {
		return standardLicenseID;
	}

	public void setStandardLicenseID(String standardLicenseID) {
		this.standardLicenseID = standardLicenseID;
	}

	public boolean isCompromise() {
		return compromise;
	}

	public void setCompromise(boolean compromise) {
		this.compromise = compromise;
	}

}
