/*
 * Pairs a download ID with a numeric state code; both stay 0 when built with the no-argument
 * constructor until set.
 */
package com.garnorio.licensescanner.beans.pojo;

public class DownloadStateBean {
	private int downloadID;
	private int stateCode;
		
	public DownloadStateBean() {	}

	public DownloadStateBean(int downloadID, int stateCode) {
		this.downloadID = downloadID;
		this.stateCode = stateCode;
	}
	public int getDownloadID() {
		return downloadID;
	}
	public void setDownloadID(int downloadID) {
		this.downloadID = downloadID;
	}
	public int getStateCode() {
		return stateCode;
	}
	public void setStateCode(int stateCode) {
		this.stateCode = stateCode;
	}
}
