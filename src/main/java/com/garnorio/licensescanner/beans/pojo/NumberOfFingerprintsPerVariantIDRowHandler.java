/*
 * MyBatis result handler that records each fetched row's fingerprint count in the map passed in,
 * keyed by license variant ID; the filled map is read back through the getter.
 */
package com.garnorio.licensescanner.beans.pojo;

import java.util.Map;

import org.apache.ibatis.session.ResultContext;
import org.apache.ibatis.session.ResultHandler;

public class NumberOfFingerprintsPerVariantIDRowHandler implements ResultHandler {

	private Map<Integer, Integer> numberOfFingerprintsPerVariantID = null;

	public NumberOfFingerprintsPerVariantIDRowHandler(Map<Integer, Integer> numberOfFingerprintsPerVariantID) {
		this.numberOfFingerprintsPerVariantID = numberOfFingerprintsPerVariantID;
	}

	@Override
	public void handleResult(ResultContext ctx) {
		NumberOfFingerprintsPerLicenseVariantBean row = (NumberOfFingerprintsPerLicenseVariantBean) ctx.getResultObject();
		// put overwrites, so when two rows share a variant ID the later row's count wins.
		numberOfFingerprintsPerVariantID.put(row.getLicenseVariantID(), row.getNumberOfFingerprints());
	}

	public Map<Integer, Integer> getNumberOfFingerprintsPerVariantID() {
		return numberOfFingerprintsPerVariantID;
	}

}
