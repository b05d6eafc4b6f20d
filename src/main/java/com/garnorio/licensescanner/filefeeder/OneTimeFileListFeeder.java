package com.garnorio.licensescanner.filefeeder;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Loads the given list of file names and makes the files available one by
 * one.
 */
public class OneTimeFileListFeeder {

    private List<FileHelper> files = new ArrayList<>();
    private Iterator<FileHelper> fileIter = null;

    /**
     * Returns a new {@link OneTimeFileListFeeder} holding every file in the
     * array whose size does not exceed maxFileSize.
     * 
     * @param maxFileSize
     *            largest file size (in bytes) that is kept
     * @param fileNames
     *            the names of the files to feed
     */
    public OneTimeFileListFeeder(long maxFileSize, String[] fileNames) {
	// Sizes are measured once here; a file that grows later is not filtered again. A missing file
	// has length 0 and so is always kept.
	for (String f : fileNames) {
	    File file = new File(f);
	    FileHelper fh = new FileHelper(file.getAbsolutePath());
	    fh.setFileSize(file.length());
	    if (fh.getFileSize() <= maxFileSize) {
		files.add(fh);
	    }
	}
	// The iterator is taken once, so the list must not be changed after this point.
	this.fileIter = files.iterator();
    }

    /**
     * Returns the next file in the list. If no more files are left, returns
     * null
     * 
     * @return the next file with its content loaded, or null
     */
    public FileHelper next() {
	// Content is read lazily, one file per call, so only the returned file's bytes are held by
	// this feeder at any time.
	if (!fileIter.hasNext())
	    return null;
	FileHelper listed = fileIter.next();
	// Content is attached to a fresh FileHelper, so the list never holds it and it is freed once
	// the caller drops the returned file.
	FileHelper fh = new FileHelper(listed.getPath());
	fh.setFileSize(listed.getFileSize());
	fh.setContent(FileFeederUtils.scanFileIntoBytes(fh.getPath()));
	return fh;
    }

}
