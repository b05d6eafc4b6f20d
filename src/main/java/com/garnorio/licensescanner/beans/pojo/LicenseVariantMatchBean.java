/*
 * Mutable pair of an index and a count of matched FPs; the only constructor sets both, so the
 * field defaults of -1 and 0 are always overwritten.
 */
package com.garnorio.licensescanner.beans.pojo;

public class LicenseVariantMatchBean {

	private int numberOfFPsMatched = 0;

	private int idx = -1;

	public LicenseVariantMatchBean(int idx, int numberOfFPsMatched) {
		super();
		this.idx = idx;
		this.numberOfFPsMatched = numberOfFPsMatched;
	}

	public int getNumberOfFPsMatched() {
		return numberOfFPsMatched;
	}

	public void setNumberOfFPsMatched(int count) {
		this.numberOfFPsMatched = count;
	}

	public int getIdx() {
		return idx;
	}

	public void setIdx(int idx) {
		this.idx = idx;
	}

}
