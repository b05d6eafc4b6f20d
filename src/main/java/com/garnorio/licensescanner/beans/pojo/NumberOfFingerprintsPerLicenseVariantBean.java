/*
 * Row bean pairing a license variant ID with its fingerprint count, both ints defaulting to 0 and
 * filled through setters; NumberOfFingerprintsPerVariantIDRowHandler reads these rows into a map.
 */
package com.garnorio.licensescanner.beans.pojo;

public class NumberOfFingerprintsPerLicenseVariantBean {

	private int numberOfFingerprints;

	private int licenseVariantID;

	public int getNumberOfFingerprints() {
		return numberOfFingerprints;
	}

	public void setNumberOfFingerprints(int numberOfFingerprints) {
		this.numberOfFingerprints = numberOfFingerprints;
	}

	public int getLicenseVariantID() {
		return licenseVariantID;
	}

	public void setLicenseVariantID(int licenseVariantID) {
		this.licenseVariantID = licenseVariantID;
	}

}
