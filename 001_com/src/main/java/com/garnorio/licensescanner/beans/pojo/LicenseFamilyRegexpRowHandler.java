/*
 * Compiles the regular expression in each row that a MyBatis query streams in, then appends that
 * row to a list the caller passes in. The list the caller passed and the one getLicenseRegexps
 * returns are the same object, filled as rows arrive.
 */
package com.garnorio.licensescanner.beans.pojo;

import java.util.List;
import java.util.regex.Pattern;

import org.apache.ibatis.session.ResultContext;
import org.apache.ibatis.session.ResultHandler;

public class LicenseFamilyRegexpRowHandler implements ResultHandler {
	private List<LicenseFamilyRegexpBean> licenseFamilyRegexps = null;

	public LicenseFamilyRegexpRowHandler(List<LicenseFamilyRegexpBean> regExpsByLicenseID) {
		this.licenseFamilyRegexps = regExpsByLicenseID;
	}
	
	@Override
	public void handleResult(ResultContext context) {
		LicenseFamilyRegexpBean dbFPRow =
				(LicenseFamilyRegexpBean)context.getResultObject();
		// DOTALL lets . cross line breaks, MULTILINE makes ^ and $ match at every line, and
		// CASE_INSENSITIVE ignores case; a malformed regexp throws here, so that row is never
		// added.
		dbFPRow.setPattern(
				Pattern.compile(dbFPRow.getRegexp(),
				Pattern.DOTALL | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE));
		licenseFamilyRegexps.add(dbFPRow);
	}

	public List<LicenseFamilyRegexpBean> getLicenseRegexps() {
		return licenseFamilyRegexps;
	}
}
