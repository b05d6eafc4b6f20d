/*
 * Holds one row describing a file by its md5sum text, the numeric ID of that md5sum, and its size
 * as an int.
 */
package com.garnorio.licensescanner.beans.pojo;

public class SelectUnscannedItemsBean {

	private String md5sum;
	private long md5sumId;
	private int filesize;
	
	public String getMd5sum() {
		return md5sum;
	}
	public void setMd5sum(String md5sum) {
		this.md5sum = md5sum;
	}
	public long getMd5sumId() {
		return md5sumId;
	}
	public void setMd5sumId(long md5sumId) {
		this.md5sumId = md5sumId;
	}
	public int getFilesize() {
		return filesize;
	}
	public void setFilesize(int filesize) {
		this.filesize = filesize;
	}

}
