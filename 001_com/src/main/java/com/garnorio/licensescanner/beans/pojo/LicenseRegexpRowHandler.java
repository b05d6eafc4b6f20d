/*
 * MyBatis result handler that compiles each fetched RegexpBean's regexp into a Pattern (dot
 * matches newlines, multiline anchors, case-insensitive) and appends the bean to the list passed
 * in, which getLicenseRegexps hands back after the query.
 */
package com.garnorio.licensescanner.beans.pojo;

import java.util.List;
import java.util.regex.Pattern;

import org.apache.ibatis.session.ResultContext;
import org.apache.ibatis.session.ResultHandler;

public class LicenseRegexpRowHandler implements ResultHandler {

	private List<RegexpBean> licenseRegexps = null;

	public LicenseRegexpRowHandler(List<RegexpBean> regExpsByLicenseID) {
		licenseRegexps = regExpsByLicenseID;
	}

	@Override
	public void handleResult(ResultContext ctx) {
		RegexpBean dbFPRow = (RegexpBean) ctx.getResultObject();
		// An invalid regexp throws PatternSyntaxException here, so that bean is never added to the
		// list.
		dbFPRow.setPattern(Pattern.compile(dbFPRow.getRegexp(), 
										   Pattern.DOTALL | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE));
		licenseRegexps.add(dbFPRow);
	}

	public List<RegexpBean> getLicenseRegexps() {
		return licenseRegexps;
	}
}
