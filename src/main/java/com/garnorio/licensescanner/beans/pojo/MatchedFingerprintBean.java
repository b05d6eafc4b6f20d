/*
 * Mutable pair of two int indexes, licenseVariantIndex and scannedIndex, both required by the only
 * constructor and changeable through setters.
 */
package com.garnorio.licensescanner.beans.pojo;

public class MatchedFingerprintBean {

	private int licenseVariantIndex;

	private int scannedIndex;

	public MatchedFingerprintBean(int licenseVariantIndex, int scannedIndex) {
		super();
		this.licenseVariantIndex = licenseVariantIndex;
		this.scannedIndex = scannedIndex;
	}

	public int getLicenseVariantIndex() {
		return licenseVariantIndex;
	}

	public void setLicenseVariantIndex(int licenseVariantIndex) {
		this.licenseVariantIndex = licenseVariantIndex;
	}

	public int getScannedIndex() {
		return scannedIndex;
	}

	/**
	 * The parameter is named docIndex, but it sets scannedIndex.
	 */
	public void setScannedIndex(int docIndex) {
		this.scannedIndex = docIndex;
	}

}
