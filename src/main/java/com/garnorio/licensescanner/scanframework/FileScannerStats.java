/*
 * Tracks a scan session's progress, with an atomic counter of finished files that onSuccess
 * advances and a plain total that setTotalFiles can overwrite after a scan.
 */
package com.garnorio.licensescanner.scanframework;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Status of a FileScanner session.
 *
 */
public class FileScannerStats {

	/**
	 * FileScanner.scanAndWait replaces this with the scanned-file count or the current counter.
	 */
	private int totalFiles;
	private final AtomicLong currentFile;

	public FileScannerStats(int totalFiles) {
		this.totalFiles = totalFiles;
		this.currentFile = new AtomicLong();
	}

	public void onSuccess() {
		currentFile.incrementAndGet();
	}

	public int getCurrentFile() {
		return (int) currentFile.intValue();
	}

	public int getTotalFiles() {
		return totalFiles;
	}

	public void setTotalFiles(int totalFiles) {
		this.totalFiles = totalFiles;
	}

}
