/*
 * Describes one file in a test: its IDs, its file name, a file number, and the license name and
 * license file name recorded as correct for it.
 */
package com.garnorio.licensescanner.beans.pojo;

public class TestFileBean {

	private int testFileID;
	private int testID;
	private String testFileName;
	private String correctLicenseName;
	private String correctLicenseFileName;
	/**
	 * Stored as a long, while setFileNumber accepts only an int, so values beyond int range can be
	 * set only through the six-argument constructor.
	 */
	private long fileNumber;

	public TestFileBean() {

	}

	/**
	 * Takes the file number first, ahead of the test file ID, unlike the field order.
	 */
	public TestFileBean(long fileNumber, int testFileID, int testID, String testFileName, String correctLicenseName,
			String correctLicenseFileName) {

		this.fileNumber = fileNumber;
		this.testFileID = testFileID;
		this.testID = testID;
		this.testFileName = testFileName;
		this.correctLicenseName = correctLicenseName;
		this.correctLicenseFileName = correctLicenseFileName;
	}

	public int getTestFileID() {
		return testFileID;
	}

	public void setTestFileID(int testFileID) {
		this.testFileID = testFileID;
	}

	public int getTestID() {
		return testID;
	}

	public void setTestID(int testID) {
		this.testID = testID;
	}

	public String getTestFileName() {
		return testFileName;
	}

	public void setTestFileName(String testFileName) {
		this.testFileName = testFileName;
	}

	public String getCorrectLicenseName() {
		return correctLicenseName;
	}

	public void setCorrectLicenseName(String correctLicenseName) {
		this.correctLicenseName = correctLicenseName;
	}

	public String getCorrectLicenseFileName() {
		return correctLicenseFileName;
	}

	public void setCorrectLicenseFileName(String correctLicenseFileName) {
		this.correctLicenseFileName = correctLicenseFileName;
	}

	public long getFileNumber() {
		return fileNumber;
	}

	public void setFileNumber(int fileNumber) {
		this.fileNumber = fileNumber;
	}

}
