/*
 * Holds a fingerprint scanner, the two VSL scanners and a variant-to-license map as a plain bean
 * with getters and setters. These are the same four kinds of values BatchScanner keeps in its
 * fields. No method here acts on them; whoever creates an instance decides which are set.
 */
package com.garnorio.licensescanner.batchprocessor;

import com.garnorio.licensescanner.beans.pojo.LicenseBean;
import com.garnorio.licensescanner.scanner.CoalescingFingerprintScanner;
import com.garnorio.licensescanner.scanner.VSLFamilyScanner;
import com.garnorio.licensescanner.scanner.VSLScanner;

import java.util.Map;

public class BatchScannerConf {

	/**
	 * All four fields start null, and the no-argument constructor leaves them so until the setters
	 * are called.
	 */
	private CoalescingFingerprintScanner fpScanner = null;
	private VSLScanner vslScanner = null;
	private VSLFamilyScanner vslFamilyScanner = null;
	private Map<Integer, LicenseBean> licensesByVariantID = null;
	
	public BatchScannerConf() {
		
	}

	/**
	 * Stores the given references as they are; nothing is checked for null.
	 */
	public BatchScannerConf(CoalescingFingerprintScanner fpScanner,
			VSLScanner vslScanner, VSLFamilyScanner vslFamilyScanner,
			Map<Integer, LicenseBean> licensesByVariantID) {
		super();
		this.fpScanner = fpScanner;
		this.vslScanner = vslScanner;
		this.vslFamilyScanner = vslFamilyScanner;
		this.licensesByVariantID = licensesByVariantID;
	}

	public CoalescingFingerprintScanner getFpScanner() {
		return fpScanner;
	}

	public void setFpScanner(CoalescingFingerprintScanner fpScanner) {
		this.fpScanner = fpScanner;
	}

	public VSLScanner getVslScanner() {
		return vslScanner;
	}

	public void setVslScanner(VSLScanner vslScanner) {
		this.vslScanner = vslScanner;
	}

	public VSLFamilyScanner getVslFamilyScanner() {
		return vslFamilyScanner;
	}

	public void setVslFamilyScanner(VSLFamilyScanner vslFamilyScanner) {
		this.vslFamilyScanner = vslFamilyScanner;
	}

	public Map<Integer, LicenseBean> getLicensesByVariantID() {
		return licensesByVariantID;
	}

	public void setLicensesByVariantID(
			Map<Integer, LicenseBean> licensesByVariantID) {
		this.licensesByVariantID = licensesByVariantID;
	}
	
}
