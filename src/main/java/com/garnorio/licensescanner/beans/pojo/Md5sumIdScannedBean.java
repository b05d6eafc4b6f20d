/*
 * Identifies one md5sum ID together with its run ID and schema name, all three set by the only
 * constructor; the setters let one instance be pointed at another ID, run or schema.
 */
package com.garnorio.licensescanner.beans.pojo;

public class Md5sumIdScannedBean {

	private long md5sumId;
	private int versionRunId;
	private String lscan2Schema;

	
	public Md5sumIdScannedBean(long md5sumId, int versionRunId, String lscan2Schema) {
		super();
		this.md5sumId = md5sumId;
		this.versionRunId = versionRunId;
		this.lscan2Schema = lscan2Schema;
	}

	
	public long getMd5sumId() {
		return md5sumId;
	}

	public void setMd5sumId(long md5sumId) {
		this.md5sumId = md5sumId;
	}

	public int getVersionRunId() {
		return versionRunId;
	}

	public void setVersionRunId(int versionRunId) {
		this.versionRunId = versionRunId;
	}

	public String getLscan2Schema() {
		return lscan2Schema;
	}

	public void setLscan2Schema(String lscan2Schema) {
		this.lscan2Schema = lscan2Schema;
	}


}
