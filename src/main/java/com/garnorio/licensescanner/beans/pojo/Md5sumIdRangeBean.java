/*
 * Holds a minimum and maximum md5sum ID as longs, set together by the only constructor, which
 * accepts any pair without ordering them; whether the bounds are inclusive is left to the code
 * that uses them.
 */
package com.garnorio.licensescanner.beans.pojo;

public class Md5sumIdRangeBean {

	private long md5sumIdMin;
	private long md5sumIdMax;

	public Md5sumIdRangeBean(long md5sumIdMin, long md5sumIdMax) {
		super();
		this.md5sumIdMin = md5sumIdMin;
		this.md5sumIdMax = md5sumIdMax;
	}

	public long getMd5sumIdMin() {
		return md5sumIdMin;
	}

	public void setMd5sumIdMin(long md5sumIdMin) {
		this.md5sumIdMin = md5sumIdMin;
	}

	public long getMd5sumIdMax() {
		return md5sumIdMax;
	}

	public void setMd5sumIdMax(long md5sumIdMax) {
		this.md5sumIdMax = md5sumIdMax;
	}

}
