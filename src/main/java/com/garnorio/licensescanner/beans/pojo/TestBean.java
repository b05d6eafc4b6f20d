/*
 * Describes a test by its own ID and name, together with the project set, release and download IDs
 * it is tied to. An instance is either built empty and filled through the setters, or built in one
 * step through the five-argument constructor.
 */
package com.garnorio.licensescanner.beans.pojo;

public class TestBean {

	private int testID;
	private String name;
	private int projectSetID;
	private int releaseID;
	private int downloadID;

	public TestBean() {

	}

	/**
	 * Arguments follow the field order: test ID, name, project set, release, download.
	 */
	public TestBean(int testID, String name, int projectSetID, int releaseID, int downloadID) {
		this.testID = testID;
		this.name = name;
		this.projectSetID = projectSetID;
		this.releaseID = releaseID;
		this.downloadID = downloadID;
	}

	public int getTestID() {
		return testID;
	}

	public void setTestID(int testID) {
		this.testID = testID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getProjectSetID() {
		return projectSetID;
	}

	public void setProjectSetID(int projectSetID) {
		this.projectSetID = projectSetID;
	}

	public int getReleaseID() {
		return releaseID;
	}

	public void setReleaseID(int releaseID) {
		this.releaseID = releaseID;
	}

	public int getDownloadID() {
		return downloadID;
	}

	public void setDownloadID(int downloadID) {
		this.downloadID = downloadID;
	}

}
