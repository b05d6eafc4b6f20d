/*
 * Immutable value naming one batch of work: a schema-qualified table and a range of md5sum IDs.
 * All four fields are set once by the constructor and only read afterwards through the getters.
 */
package com.garnorio.licensescanner.beans.pojo;

/**
 * One batch of a job: the inclusive md5sum ID range to read from schemaName.tableName.
 */
public class BatchSettings {

	private String schemaName;
	private String tableName;
	private long startMd5sumID;
	private long endMd5sumID;

	public BatchSettings(String schemaName, String tableName, long startMd5sumID, long endMd5sumID) {
		super();
		this.schemaName = schemaName;
		this.tableName = tableName;
		this.startMd5sumID = startMd5sumID;
		this.endMd5sumID = endMd5sumID;
	}

	public String getSchemaName() {
		return schemaName;
	}

	public String getTableName() {
		return tableName;
	}

	public long getStartMd5sumID() {
		return startMd5sumID;
	}

	public long getEndMd5sumID() {
		return endMd5sumID;
	}

	@Override
	public String toString() {
		// With schema s, table t and IDs 1 and 500, this gives "s.t md5sum IDs 1 thru 500".
		return schemaName + "." + tableName + " md5sum IDs " + startMd5sumID + " thru " + endMd5sumID;
	}
}
