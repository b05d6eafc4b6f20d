/*
 * Pairs a download ID with a version run ID in one mutable object; the no-argument constructor
 * leaves both at 0 until the setters run.
 */
package com.garnorio.licensescanner.beans.pojo;

public class DownloadIDAndVersionRunIDBean {
	private int downloadID;
	private int versionRunID;

	public DownloadIDAndVersionRunIDBean() {}
	
	public DownloadIDAndVersionRunIDBean(int downloadID, int versionRunID) {
		this.downloadID = downloadID;
		this.versionRunID = versionRunID;
	}

	public int getDownloadID() {
		return downloadID;
	}

	public void setDownloadID(int downloadID) {
		this.downloadID = downloadID;
	}

	public int getVersionRunID() {
		return versionRunID;
	}

	public void setVersionRunID(int versionRunID) {
		this.versionRunID = versionRunID;
	}
}
