/*
 * Holds one file's path, optional content bytes, number, size, MD5 sum string and MD5 sum id, and
 * can be serialized. Every constructor that takes a path sets isOutsidePostgres to true. The
 * no-arg constructor leaves it false. While the flag is false, both getMd5sumID and setMd5sumID
 * throw when the id is below 1.
 */
package com.garnorio.licensescanner.filefeeder;

import java.io.Serializable;

public class FileHelper implements Serializable {
    private static final long serialVersionUID = 1518684841215311665L;
    private String path;
    private byte[] content;
    private long fileNumber = 0;
    private String md5sum;
    private long md5sumID;
    private long fileSize = 0;
    /**
     * Package-private and false by default; it decides whether the md5sumID range check applies.
     */
    boolean isOutsidePostgres = false;

    public boolean isOutsidePostgres() {
	return isOutsidePostgres;
    }

    public void setOutsidePostgres(boolean isOutsidePostgres) {
	this.isOutsidePostgres = isOutsidePostgres;
    }

    /**
     * The flag stays false here, so calling getMd5sumID before setMd5sumID throws, because
     * md5sumID starts at 0.
     */
    public FileHelper() {
    }

    public FileHelper(String absolutePath, byte[] content, long fileNumber) {
	this.path = absolutePath;
	this.content = content;
	this.fileNumber = fileNumber;
	this.isOutsidePostgres = true;
    }

    public FileHelper(String absolutePath, long fileNumber) {
	this.path = absolutePath;
	this.fileNumber = fileNumber;
	this.isOutsidePostgres = true;
    }

    public FileHelper(String absolutePath, long fileNumber, String md5sum) {
	this.path = absolutePath;
	this.fileNumber = fileNumber;
	this.md5sum = md5sum;
	this.isOutsidePostgres = true;
    }

    public FileHelper(String absolutePath) {
	this.path = absolutePath;
	this.isOutsidePostgres = true;
    }

    public String getPath() {
	return path;
    }

    public void setPath(String absolutePath) {
	this.path = absolutePath;
    }

    /**
     * Returns the stored array itself, so changes made by the caller show up in this object.
     */
    public byte[] getContent() {
	return content;
    }

    public void setContent(byte[] contents) {
	this.content = contents;
    }

    public long getFileNumber() {
	return fileNumber;
    }

    public void setFileNumber(long fileNumber) {
	this.fileNumber = fileNumber;
    }

    public String getMd5sum() {
	return md5sum;
    }

    public void setMd5sum(String md5sum) {
	this.md5sum = md5sum;
    }

    public long getFileSize() {
	return fileSize;
    }

    public void setFileSize(long fileSize) {
	this.fileSize = fileSize;
    }

    public long getMd5sumID() {
	// For example, new FileHelper().getMd5sumID() sees 0 < 1 and throws, while new
	// FileHelper("x").getMd5sumID() returns 0.
	if (!isOutsidePostgres && md5sumID < 1) {
	    throw new RuntimeException("md5sumID is not allowed to be < 1");
	}
	return md5sumID;
    }

    public void setMd5sumID(long md5sumID) {
	// The check runs before the assignment, so a rejected value leaves the previous id in place.
	if (!isOutsidePostgres && md5sumID < 1) {
	    throw new RuntimeException("md5sumID is not allowed to be < 1");
	}
	this.md5sumID = md5sumID;
    }
}
