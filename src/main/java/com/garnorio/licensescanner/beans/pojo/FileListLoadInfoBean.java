/*
 * Bundles a maximum file size with a version run ID as one object; the no-argument constructor
 * leaves both at 0 until the setters run.
 */
package com.garnorio.licensescanner.beans.pojo;

public class FileListLoadInfoBean {
	private int maxFileSize;
	private int versionRunID;
	
	public FileListLoadInfoBean() {	}

	public FileListLoadInfoBean(int maxFileSize, int versionRunID) {
		this.maxFileSize = maxFileSize;
		this.versionRunID = versionRunID;
	}

	public int getVersionRunID() {
		return versionRunID;
	}

	public void setVersionRunID(int versionRunID) {
		this.versionRunID = versionRunID;
	}

	public int getMaxFileSize() {
		return maxFileSize;
	}

	public void setMaxFileSize(int maxFileSize) {
		this.maxFileSize = maxFileSize;
	}
}
