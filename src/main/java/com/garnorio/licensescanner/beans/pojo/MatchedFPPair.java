/*
 * Serializable pair linking a FingerprintBean from the scanned input to a FingerprintBean of a
 * license variant, set either through the two-argument constructor or through the setters.
 */
package com.garnorio.licensescanner.beans.pojo;

import java.io.Serializable;

public class MatchedFPPair implements Serializable {

	private static final long serialVersionUID = -4521611444912648493L;

	private FingerprintBean scannedFP;

	private FingerprintBean variantFP;

	public MatchedFPPair() {
		super();
	}

	public MatchedFPPair(FingerprintBean scannedFP, FingerprintBean variantFP) {
		super();
		this.scannedFP = scannedFP;
		this.variantFP = variantFP;
	}

	public FingerprintBean getScannedFP() {
		return scannedFP;
	}

	public void setScannedFP(FingerprintBean scannedFP) {
		this.scannedFP = scannedFP;
	}

	public FingerprintBean getVariantFP() {
		return variantFP;
	}

	public void setVariantFP(FingerprintBean variantFP) {
		this.variantFP = variantFP;
	}

	@Override
	public String toString() {
		// StringBuilder.append(Object) prints "null" for a missing side instead of throwing, so a
		// half-filled pair can still be logged.
		StringBuilder strBldr = new StringBuilder("MatchedFPPair> scannedFP: ");
		strBldr.append(scannedFP);
		strBldr.append(", variantFP: ");
		strBldr.append(variantFP);

		return strBldr.toString();
	}

}
