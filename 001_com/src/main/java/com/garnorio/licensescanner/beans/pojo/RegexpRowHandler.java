/*
 * MyBatis result handler that compiles each fetched RegexpBean's regexp with the same DOTALL,
 * MULTILINE and CASE_INSENSITIVE flags. It then groups the beans by license ID in the map passed
 * in, appending them in row order. The filled map is read back through getRegExpsByLicenseID.
 */
package com.garnorio.licensescanner.beans.pojo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.ibatis.session.ResultContext;
import org.apache.ibatis.session.ResultHandler;

public class RegexpRowHandler implements ResultHandler {

	private Map<Integer, List<RegexpBean>> regExpsByLicenseID = null;

	public RegexpRowHandler(Map<Integer, List<RegexpBean>> regExpsByLicenseID) {
		this.regExpsByLicenseID = regExpsByLicenseID;
	}

	@Override
	public void handleResult(ResultContext ctx) {
		RegexpBean dbFPRow = (RegexpBean) ctx.getResultObject();
		dbFPRow.setPattern(Pattern.compile(dbFPRow.getRegexp(), 
										   Pattern.DOTALL | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE));
		Integer licenseID = dbFPRow.getLicenseID();
		// The first row seen for a license ID creates its list, so later rows with that ID append
		// to it instead of replacing it.
		if (!regExpsByLicenseID.containsKey(licenseID)) {
			regExpsByLicenseID.put(licenseID, new ArrayList<RegexpBean>());
		}
		regExpsByLicenseID.get(licenseID).add(dbFPRow);
	}

	public Map<Integer, List<RegexpBean>> getRegExpsByLicenseID() {
		return regExpsByLicenseID;
	}
}
