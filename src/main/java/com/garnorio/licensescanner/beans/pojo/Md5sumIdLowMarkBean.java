/*
 * Parameter and state bundle for processing md5sum IDs in batches. It holds the lowest md5sum ID,
 * the run ID, an iteration time, the batch size, and counts processed over the whole run and since
 * the last email. It also holds a schema name and the local host name. All eight values come in
 * through the one constructor, and each has a getter and setter, so the same object can be updated
 * in place between batches.
 */
package com.garnorio.licensescanner.beans.pojo;

public class Md5sumIdLowMarkBean {

	private long minMd5sumId;
	private int versionRunId;
	private long iterationTime;
	private long batchSize;
	/**
	 * The whole-run count and the since-last-email count are separate fields, so resetting one
	 * leaves the other unchanged.
	 */
	private long numMd5sumsProcessedInWholeRun;
	private long numMd5sumsProcessedSinceLastEmail;
	private String lscan2Schema;
	private String localHost;

	
	/**
	 * Takes all eight values in field order; lscan2Schema and localHost are the only reference
	 * arguments and are stored without checks, so they may be null.
	 */
	public Md5sumIdLowMarkBean(long minMd5sumId, int versionRunId, long iterationTime,
			long batchSize, long numMd5sumsProcessedInWholeRun, long numMd5sumsProcessedSinceLastEmail,
			String lscan2Schema, String localHost) {
		this.minMd5sumId = minMd5sumId;
		this.versionRunId = versionRunId;
		this.iterationTime = iterationTime;
		this.batchSize = batchSize;
		this.numMd5sumsProcessedInWholeRun = numMd5sumsProcessedInWholeRun;
		this.numMd5sumsProcessedSinceLastEmail = numMd5sumsProcessedSinceLastEmail;
		this.lscan2Schema = lscan2Schema;
		this.localHost = localHost;
	}

	public long getNumMd5sumsProcessedInWholeRun() {
		return numMd5sumsProcessedInWholeRun;
	}

	public void setNumMd5sumsProcessedInWholeRun(long numMd5sumsProcessedInWholeRun) {
		this.numMd5sumsProcessedInWholeRun = numMd5sumsProcessedInWholeRun;
	}

	public long getNumMd5sumsProcessedSinceLastEmail() {
		return numMd5sumsProcessedSinceLastEmail;
	}

	public void setNumMd5sumsProcessedSinceLastEmail(long numMd5sumsProcessedSinceLastEmail) {
		this.numMd5sumsProcessedSinceLastEmail = numMd5sumsProcessedSinceLastEmail;
	}

	public String getLocalHost() {
		return localHost;
	}

	public void setLocalHost(String localHost) {
		this.localHost = localHost;
	}

	public long getBatchSize() {
		return batchSize;
	}

	public void setBatchSize(long batchSize) {
		this.batchSize = batchSize;
	}

	public long getMinMd5sumId() {
		return minMd5sumId;
	}

	public void setMinMd5sumId(long minMd5sumId) {
		this.minMd5sumId = minMd5sumId;
	}

	public int getVersionRunId() {
		return versionRunId;
	}

	public void setVersionRunId(int versionRunId) {
		this.versionRunId = versionRunId;
	}

	public long getIterationTime() {
		return iterationTime;
	}

	public void setIterationTime(long iterationTime) {
		this.iterationTime = iterationTime;
	}

	public String getLscan2Schema() {
		return lscan2Schema;
	}

	public void setLscan2Schema(String lscan2Schema) {
		this.lscan2Schema = lscan2Schema;
	}


}
