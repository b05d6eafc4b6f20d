package com.garnorio.scan.fsscanner.siggen.impl;

/**
 * The order of the constants is not used by the code shown here.
 */
public enum SigGenWalkEventType {
	/**
	 * Indicates a file system directory is about to be explored.
	 */
	DIRECTORY_BEGIN,

	/**
	 * Indicates a file system directory has finished being explored.
	 */
	DIRECTORY_END,

	/**
	 * Indicates the presence of an entry in a file system directory.
	 */
	DIRECTORY_ENTRY;
}
