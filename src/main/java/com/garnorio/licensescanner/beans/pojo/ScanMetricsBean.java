/*
 * Carries the metrics of one scan run: the download and version run it belongs to, JVM memory use,
 * start and stop timestamps, and six totals of time spent in scanning, saving results in memory,
 * and database fetch and insert steps. The class only stores values, and any timing or summing is
 * done by callers through the getters and setters.
 */
package com.garnorio.licensescanner.beans.pojo;

import java.sql.Timestamp;

public class ScanMetricsBean {

	private int downloadID;
	private long jvmMemUse;
	private int versionRunID;
	/**
	 * Both timestamps stay null until set.
	 */
	private Timestamp startTime;
	private Timestamp stopTime;
	/**
	 * The six totals start at zero so a caller can build them up by reading the current value and
	 * setting the sum.
	 */
	private long totalTimeToScanFilesJava = 0L;
	private long totalTimeToSaveResultsInRAMJava = 0L;
	private long totalTimeToFetchFilesDB = 0L;
	private long totalTimeToInsertVSLResultsDB = 0L;
	private long totalTimeToInsertVSLFamilyResultsDB = 0L;
	private long totalTimeToInsertMatchStrengthResultsDB = 0L;
	
	public int getDownloadID() {
		return downloadID;
	}
	public void setDownloadID(int downloadID) {
		this.downloadID = downloadID;
	}
	public long getJvmMemUse() {
		return jvmMemUse;
	}
	public void setJvmMemUse(long jvmMemUse) {
		this.jvmMemUse = jvmMemUse;
	}
	public int getVersionRunID() {
		return versionRunID;
	}
	public void setVersionRunID(int versionRunID) {
		this.versionRunID = versionRunID;
	}
	public Timestamp getStartTime() {
		return startTime;
	}
	public void setStartTime(Timestamp startTime) {
		this.startTime = startTime;
	}
	public Timestamp getStopTime() {
		return stopTime;
	}
	public void setStopTime(Timestamp stopTime) {
		this.stopTime = stopTime;
	}
	public long getTotalTimeToScanFilesJava() {
		return totalTimeToScanFilesJava;
	}
	/**
	 * Overwrites the total rather than adding to it; to accumulate, pass
	 * getTotalTimeToScanFilesJava() plus the new amount.
	 */
	public void setTotalTimeToScanFilesJava(long totalTimeToScanFilesJava) {
		this.totalTimeToScanFilesJava = totalTimeToScanFilesJava;
	}
	public long getTotalTimeToSaveResultsInRAMJava() {
		return totalTimeToSaveResultsInRAMJava;
	}
	public void setTotalTimeToSaveResultsInRAMJava(
			long totalTimeToSaveResultsInRAMJava) {
		this.totalTimeToSaveResultsInRAMJava = totalTimeToSaveResultsInRAMJava;
	}
	public long getTotalTimeToInsertVSLResultsDB() {
		return totalTimeToInsertVSLResultsDB;
	}
	public void setTotalTimeToInsertVSLResultsDB(long totalTimeToInsertVSLResultsDB) {
		this.totalTimeToInsertVSLResultsDB = totalTimeToInsertVSLResultsDB;
	}
	public long getTotalTimeToInsertVSLFamilyResultsDB() {
		return totalTimeToInsertVSLFamilyResultsDB;
	}
	public void setTotalTimeToInsertVSLFamilyResultsDB(
			long totalTimeToInsertVSLFamilyResultsDB) {
		this.totalTimeToInsertVSLFamilyResultsDB = totalTimeToInsertVSLFamilyResultsDB;
	}
	public long getTotalTimeToInsertMatchStrengthResultsDB() {
		return totalTimeToInsertMatchStrengthResultsDB;
	}
	public void setTotalTimeToInsertMatchStrengthResultsDB(
			long totalTimeToInsertMatchStrengthResultsDB) {
		this.totalTimeToInsertMatchStrengthResultsDB = totalTimeToInsertMatchStrengthResultsDB;
	}
	public long getTotalTimeToFetchFilesDB() {
		return totalTimeToFetchFilesDB;
	}
	public void setTotalTimeToFetchFilesDB(long totalTimeToFetchFilesDB) {
		this.totalTimeToFetchFilesDB = totalTimeToFetchFilesDB;
	}
	
}
