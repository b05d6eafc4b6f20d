/*
 * Mutable bean with one getter and one setter per field. It describes the download one scanning
 * thread is handling, which host, process and thread own it, and a state code. The int fields read
 * 0 until they are set.
 */
package com.garnorio.licensescanner.beans.pojo;

/**
 * What one scanning thread is working on, as recorded in the threads and downloads_to_scan tables.
 */
public class ThreadScanInfo {

	private int downloadID;
	private String hostname;
	private String processName;
	private String threadName;
	/**
	 * Boxed Integer, unlike the other numeric fields, so it can hold null when no version run
	 * applies. Callers must check for null before unboxing it.
	 */
	private Integer versionRunID;
	/**
	 * A plain code number; this class gives no meaning to its values.
	 */
	private int stateCode;

	public int getDownloadID() {
		return downloadID;
	}

	public void setDownloadID(int downloadID) {
		this.downloadID = downloadID;
	}

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public String getProcessName() {
		return processName;
	}

	public void setProcessName(String processName) {
		this.processName = processName;
	}

	public String getThreadName() {
		return threadName;
	}

	public void setThreadName(String threadName) {
		this.threadName = threadName;
	}

	public Integer getVersionRunID() {
		return versionRunID;
	}

	public void setVersionRunID(Integer versionRunID) {
		this.versionRunID = versionRunID;
	}

	public int getStateCode() {
		return stateCode;
	}

	public void setStateCode(int stateCode) {
		this.stateCode = stateCode;
	}
}
