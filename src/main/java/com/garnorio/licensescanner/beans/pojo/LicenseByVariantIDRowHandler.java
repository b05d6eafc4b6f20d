/*
 * Builds a map from license variant ID to license as a MyBatis query streams rows. Only the ID,
 * family ID and name are copied into a new LicenseBean, so notes and dumpDir stay null.
 */
package com.garnorio.licensescanner.beans.pojo;

import java.util.HashMap;
import java.util.Map;

import org.apache.ibatis.session.ResultContext;
import org.apache.ibatis.session.ResultHandler;

public class LicenseByVariantIDRowHandler implements ResultHandler {
	private Map<Integer, LicenseBean> licensesByVariantID = new HashMap<Integer, LicenseBean>();

	@Override
	public void handleResult(ResultContext context) {
		LicensePlusVariantIDBean dbFPRow = (LicensePlusVariantIDBean)context.getResultObject();
		LicenseBean license = new LicenseBean();

		license.setLicenseID(dbFPRow.getLicenseID());
		license.setLicenseFamilyID(dbFPRow.getLicenseFamilyID());
		license.setName(dbFPRow.getName());
		
		// A later row with the same variant ID replaces the earlier one's license.
		licensesByVariantID.put(dbFPRow.getLicenseVariantID(), license);
	}

	public Map<Integer, LicenseBean> getLicensesByVariantID() {
		return licensesByVariantID;
	}
}
