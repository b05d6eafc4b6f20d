package com.garnorio.licensescanner.batchprocessor;

import com.garnorio.licensescanner.beans.pojo.BatchResults;
import com.garnorio.licensescanner.filefeeder.FileHelper;

import java.util.List;

/**
 * Strategy for handling one fetched batch of files.
 */
public interface BatchProcessor {

	/**
	 * Conduct a scan over a list of files.
	 * @param files
	 * @return A set of BatchResults describing the findings.
	 */
	public BatchResults processFiles(List<FileHelper> files);

}
