/*
 * Prints the md5sum ID of each file in a batch to standard output and returns null instead of scan
 * results.
 */
package com.garnorio.licensescanner.batchprocessor;

import com.garnorio.licensescanner.beans.pojo.BatchResults;
import com.garnorio.licensescanner.filefeeder.FileHelper;

import java.util.List;

public class Md5sumIDLister implements BatchProcessor {

	/**
	 * Returns BatchResults
	 */
	@Override
	public BatchResults processFiles(List<FileHelper> files) {
		for (FileHelper fileHelper:files) {
			System.out.println("md5sum_id: " + fileHelper.getMd5sumID());
		}
		return null;
	}

}
