/*
 * Carries a download ID and version run ID for one metrics record, plus a live reading of JVM heap
 * size.
 */
package com.garnorio.licensescanner.beans.pojo;

public class DownloadMetrics {
	private int downloadID;
	private int versionRunID;

	public DownloadMetrics(int downloadID, int versionRunID) {
		this.downloadID = downloadID;
		this.versionRunID = versionRunID;
	}
	public int getDownloadID() {
		return this.downloadID;
	}
	public void setDownloadID(int downloadID) {
		this.downloadID = downloadID;
	}
	/**
	 * Not stored: each call reads Runtime.totalMemory, the heap currently allocated in bytes
	 * rather than the amount in use, so two calls can differ.
	 */
	public long getJvmMemUse() {
		return Runtime.getRuntime().totalMemory();
	}
	public int getVersionRunID() {
		return versionRunID;
	}
	public void setVersionRunID(int versionRunID) {
		this.versionRunID = versionRunID;
	}
}
