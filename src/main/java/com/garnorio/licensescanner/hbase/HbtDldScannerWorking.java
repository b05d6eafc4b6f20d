package com.garnorio.licensescanner.hbase;

/**
 * Constants for the HBase working table of the download scanner:
 * the table name and its column names.
 */
public class HbtDldScannerWorking {

	/**
	 * Column names below are plain strings; the column family they belong to is not defined in
	 * this class.
	 */
	public static final String HBT_WORKING_TABLE_NAME = "dld_scanner_working";
	
	public static final String HBT_WORKING_COL_PRIMARY_SHA1 =  "download_sha1";
	public static final String HBT_WORKING_COL_PRIMARY_PATH =  "download_path";
	/**
	 * Two processing-time columns exist: this one holds milliseconds, the next a separate form of
	 * the same time.
	 */
	public static final String HBT_WORKING_COL_PRIMARY_PROCESSED_TIME_MS =  "processed_time_ms";
	public static final String HBT_WORKING_COL_PRIMARY_PROCESSED_TIME =  "processed_time";
	public static final String HBT_WORKING_COL_PRIMARY_HOSTNAME =  "hostname";
	public static final String HBT_WORKING_COL_PRIMARY_HOST_IP =  "host_ip";
	
}
