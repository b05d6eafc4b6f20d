package com.garnorio.licensescanner.beans.pojo;

/**
 * Records timings for one file of a download: time to load it, time to scan it and time to scan
 * VSLs, tagged with the download ID, file number and version run ID. The timings are doubles in
 * whatever unit the caller measured, and nothing here converts them. Some setter parameter names
 * differ from the field names, but each setter writes the same field its getter reads.
 */
public class FileMetrics {
	private int downloadID;
	private long fileNumber;
	private double timeToLoadFile;
	private double timeToScanFile;
	private double timeToScanVSLs;
	private int versionRunID;

	public FileMetrics(int downloadID, long fileNumber, double timeToLoadFile, double timeToScanFile, double timeToScanVSLs, int versionRunID) {
		this.downloadID = downloadID;
		this.fileNumber = fileNumber;
		this.timeToLoadFile = timeToLoadFile;
		this.timeToScanFile = timeToScanFile;
		this.timeToScanVSLs = timeToScanVSLs;
		this.versionRunID = versionRunID;
	}
	public long getFileNumber() {
		return fileNumber;
	}
	public void setFileNumber(long fileNumber) {
		this.fileNumber = fileNumber;
	}
	public double getTimeToLoadFile() {
		return timeToLoadFile;
	}
	/**
	 * Stores into timeToLoadFile despite the parameter's name.
	 */
	public void setTimeToLoadFile(double timeToLoadFragments) {
		this.timeToLoadFile = timeToLoadFragments;
	}
	public double getTimeToScanFile() {
		return timeToScanFile;
	}
	/**
	 * Stores into timeToScanFile despite the parameter's name.
	 */
	public void setTimeToScanFile(double timeToMatchDownloadFile) {
		this.timeToScanFile = timeToMatchDownloadFile;
	}
	public int getDownloadID() {
		return this.downloadID;
	}
	public void setDownloadID(int downloadID) {
		this.downloadID = downloadID;
	}
	/**
	 * Read from Runtime.totalMemory on each call, so it reports heap size when the getter runs,
	 * not when the file was scanned.
	 */
	public long getJvmMemUse() {
		return Runtime.getRuntime().totalMemory();
	}
	public double getTimeToScanVSLs() {
		return timeToScanVSLs;
	}
	public void setTimeToScanVSLs(double timeToScanVSLs) {
		this.timeToScanVSLs = timeToScanVSLs;
	}
	public int getVersionRunID() {
		return versionRunID;
	}
	public void setVersionRunID(int versionRunID) {
		this.versionRunID = versionRunID;
	}
}
