package com.garnorio.licensescanner.beans.pojo;

/**
 * A row of the batch work queue: the md5sum ID range of schemaName.tableName to scan.
 */
public class Job {

	private String schemaName;
	private String tableName;
	private long firstMd5sumID;
	private long lastMd5sumID;

	public String getSchemaName() {
		return schemaName;
	}

	public String getTableName() {
		return tableName;
	}

	public long getFirstMd5sumID() {
		return firstMd5sumID;
	}

	public long getLastMd5sumID() {
		return lastMd5sumID;
	}

	@Override
	public String toString() {
		return schemaName + "." + tableName + " md5sum IDs " + firstMd5sumID + " thru " + lastMd5sumID;
	}
}
