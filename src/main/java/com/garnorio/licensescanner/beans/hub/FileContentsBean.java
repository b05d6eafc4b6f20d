/*
 * Holds one file's raw bytes together with a binary flag, a type string, download and file SHA-1
 * strings, a URI, a row key, and the file's base name and extension, all as a mutable bean with a
 * getter and setter for each field. The eight-argument constructor sets every field except
 * fileRowKey, which stays null until setFileRowKey is called, and it stores its fileUriSha1
 * argument as fileUri. The contents array is stored and returned as the same reference.
 */
package com.garnorio.licensescanner.beans.hub;

public class FileContentsBean {

	private byte[]	contents;
	private boolean	binary;
	private String	type;
	private String	downloadSha1;
	private String	fileSha1;
	private String	fileUri;
	private String	fileRowKey;
	private String	fileBasename;
	private String	fileExtn;

	public FileContentsBean() {
		//empty constructor
	}

	/**
	 * Seven of the eight arguments are Strings, so passing two of them in swapped order still
	 * compiles.
	 */
	public FileContentsBean(byte[] contents, boolean binary, String type, String downloadSha1, String fileSha1, String fileUriSha1, String fileBasename, String fileExtn) {
		this.contents = contents;
		this.binary = binary;
		this.type = type;
		this.downloadSha1 = downloadSha1;
		this.fileSha1 = fileSha1;
		this.fileUri = fileUriSha1;
		this.fileBasename = fileBasename;
		this.fileExtn = fileExtn;
	}

	public byte[] getContents() {
		return contents;
	}

	public void setContents(byte[] contents) {
		this.contents = contents;
	}

	public boolean isBinary() {
		return binary;
	}

	public void setBinary(boolean binary) {
		this.binary = binary;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDownloadSha1() {
		return downloadSha1;
	}

	public void setDownloadSha1(String downloadSha1) {
		this.downloadSha1 = downloadSha1;
	}

	public String getFileSha1() {
		return fileSha1;
	}

	public void setFileSha1(String fileSha1) {
		this.fileSha1 = fileSha1;
	}

	public String getFileUri() {
		return fileUri;
	}

	public void setFileUri(String fileUriSha1) {
		this.fileUri = fileUriSha1;
	}

	public String getFileRowKey() {
		return fileRowKey;
	}

	public void setFileRowKey(String fileRowKey) {
		this.fileRowKey = fileRowKey;
	}

	public String getFileBasename() {
		return fileBasename;
	}

	public void setFileBasename(String fileBasename) {
		this.fileBasename = fileBasename;
	}

	public String getFileExtn() {
		return fileExtn;
	}

	public void setFileExtn(String fileExtn) {
		this.fileExtn = fileExtn;
	}

}
