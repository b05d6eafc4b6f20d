/*
 * Carries a list of md5sum IDs as Long values, set by the constructor and replaceable through the
 * setter; the list reference is stored as given.
 */
package com.garnorio.licensescanner.beans.pojo;

import java.util.List;

public class Md5sumIdListBean {

	private List<Long> md5sumIdList;

	public List<Long> getMd5sumIdList() {
		return md5sumIdList;
	}

	public void setMd5sumIdList(List<Long> md5sumIdList) {
		this.md5sumIdList = md5sumIdList;
	}

	public Md5sumIdListBean(List<Long> md5sumIdList) {
		super();
		this.md5sumIdList = md5sumIdList;
	}

}
