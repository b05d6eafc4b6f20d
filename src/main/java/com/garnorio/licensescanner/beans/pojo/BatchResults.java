/*
 * Carries one batch's output from the processor's processFiles to the recorder's record as three
 * lists: final fingerprint regions as BucketMatch objects, found VSLBean entries and found
 * VSLFamilyBean entries. Each list is null until set through the constructor or a setter and is
 * held by reference, so a reader must handle null for any list that was never filled.
 */
package com.garnorio.licensescanner.beans.pojo;

import java.util.List;

public class BatchResults {
	private List<BucketMatch>	allFinalFingerprintRegions	= null;
	private List<VSLBean>		allFoundVSLBeans			= null;
	private List<VSLFamilyBean>	allFoundVSLFamilyBeans		= null;

	public BatchResults() {
		// empty constructor
	}

	public BatchResults(List<BucketMatch> allFinalFingerprintRegions, List<VSLBean> allFoundVSLBeans, List<VSLFamilyBean> allFoundVSLFamilyBeans) {
		this.allFinalFingerprintRegions = allFinalFingerprintRegions;
		this.allFoundVSLBeans = allFoundVSLBeans;
		this.allFoundVSLFamilyBeans = allFoundVSLFamilyBeans;
	}

	public List<BucketMatch> getAllFinalFingerprintRegions() {
		return allFinalFingerprintRegions;
	}

	public void setAllFinalFingerprintRegions(List<BucketMatch> allFinalFingerprintRegions) {
		this.allFinalFingerprintRegions = allFinalFingerprintRegions;
	}

	public List<VSLBean> getAllFoundVSLBeans() {
		return allFoundVSLBeans;
	}

	public void setAllFoundVSLBeans(List<VSLBean> allFoundVSLBeans) {
		this.allFoundVSLBeans = allFoundVSLBeans;
	}

	public List<VSLFamilyBean> getAllFoundVSLFamilyBeans() {
		return allFoundVSLFamilyBeans;
	}

	public void setAllFoundVSLFamilyBeans(List<VSLFamilyBean> allFoundVSLFamilyBeans) {
		this.allFoundVSLFamilyBeans = allFoundVSLFamilyBeans;
	}

}
