package com.garnorio.licensescanner.beans.pojo;

/**
 * The stored bytes of one file, as read from the file content table.
 */
public class FileContent {

	private byte[] content;

	public byte[] getContent() {
		return content;
	}
}
