package com.garnorio.licensescanner.filefeeder;

import com.garnorio.licensescanner.util.LScanFileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.sf.jmimemagic.Magic;
import net.sf.jmimemagic.MagicException;
import net.sf.jmimemagic.MagicMatch;
import net.sf.jmimemagic.MagicMatchNotFoundException;
import net.sf.jmimemagic.MagicParseException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads the whole list of files found in the given filesystem {@link File}
 * and makes them available one by one.
 */
public class OneTimeFileSystemFeeder {

    private String startingFileName = null;
    private List<FileHelper> files = new ArrayList<>();
    private Iterator<FileHelper> fileIter = null;
    private Logger log = LoggerFactory.getLogger(this.getClass());
    /**
     * Default of 500 KiB, 512000 bytes; the constructor always overwrites it.
     */
    private long maxFileSize = 500 * 1024;
    private boolean avoidSymlinks = false;
    private Set<String> otherScannableMimeTypes = new HashSet<>();
    private Set<String> fileNamesWeScanNoMatterWhat = new HashSet<>();
    private Set<String> fileExtensionsWeScanNoMatterWhat = new HashSet<>();
    private Set<String> dirsBeingScanned = new HashSet<>();

    /**
     * Returns a new {@link OneTimeFileSystemFeeder} that will scan all files
     * starting from startingFileName when {@link #loadFileList()} is called.
     * If startingFileName is a file rather than a directory, the file is added
     * as the only result. If startingFileName is a directory, all
     * subdirectories under that directory are scanned too, and only files that
     * pass the skipping or scanning conditions are added.
     * 
     * @param maxFileSize
     *            largest file size (in bytes) that is scanned
     * @param startingFileName
     *            the file or directory to start from
     * @param avoidSymlinks
     *            whether symbolic links are skipped
     */
    public OneTimeFileSystemFeeder(long maxFileSize, String startingFileName, boolean avoidSymlinks) {
	this.maxFileSize = maxFileSize;
	this.startingFileName = startingFileName;
	this.avoidSymlinks = avoidSymlinks;
	this.otherScannableMimeTypes = FileFeederUtils.loadOtherScannableMimeTypes();
	this.fileNamesWeScanNoMatterWhat = FileFeederUtils.loadFileNamesWeScanNoMatterWhat();
	this.fileExtensionsWeScanNoMatterWhat = FileFeederUtils.loadFileExtensionsWeScanNoMatterWhat();
    }

    /**
     * Returns the next file in the list. If no more files are left, returns
     * null
     * 
     * @return the next file with its content loaded, or null
     */
    public FileHelper next() {
	// Throws NullPointerException if loadFileList has not been called first, since the iterator is
	// only set there.
	if (!fileIter.hasNext())
	    return null;
	// Content is attached to a fresh FileHelper, so the list never holds it.
	FileHelper fh = new FileHelper(fileIter.next().getPath());
	fh.setContent(FileFeederUtils.scanFileIntoBytes(fh.getPath()));
	return fh;
    }

    protected void scanDirForFiles(File file) {
	File[] dirFiles = file.listFiles();
	if (dirFiles == null) {
	    // directory could not be listed (e.g. no read permission)
	    return;
	}
	String canonDir;
	try {
	    canonDir = file.getCanonicalPath();
	} catch (IOException e) {
	    canonDir = file.getAbsolutePath();
	}
	if (!dirsBeingScanned.add(canonDir)) {
	    return;
	}
	for (File f : dirFiles) {
	    // Symlink checking happens before the directory test, so with avoidSymlinks false a linked
	    // directory is followed; a directory already being scanned higher up is not entered again.
	    if (avoidSymlinks) {
		if (LScanFileUtils.isFileSymlink(f)) {
		    log.info("FILE " + f.getName() + " is a symlink: skipping!");
		    continue;
		} else {
		    log.info("FILE " + f.getName() + " is NOT a symlink");
		}
	    }
	    if (f.isDirectory()) {
		scanDirForFiles(f);
	    } else {
		// Only regular entries go through the size and type filter; the starting file in
		// loadFileList bypasses it entirely.
		if (skipOrScan(f.getPath(), f.length())) {
		    files.add(new FileHelper(f.getAbsolutePath()));
		}
	    }
	}
	dirsBeingScanned.remove(canonDir);
    }

    public void loadFileList() {
	log.info("one moment while I scan the file tree for symlinks to ignore, and other nasty things...");
	// A second call returns at once, so the file tree is scanned at most once per instance.
	if (fileIter != null)
	    return; // Short-circuit
	File f = new File(startingFileName);
	if (f.isDirectory()) {
	    scanDirForFiles(f);
	} else {
	    // A single starting file is added without size or type checks.
	    files.add(new FileHelper(f.getAbsolutePath()));
	}
	fileIter = files.iterator();
	log.info("done!");
    }

    /**
     * Takes a file name and its size and decides whether one should be skipped
     * or scanned. Files are skipped if over <code>maxFileSize</code> bytes.
     * Files are scanned if they are not larger than <code>maxFileSize</code>
     * bytes and are of a recognised file type to be 'scanned'
     * 
     * @param fname
     * @param fsize
     * @return True if the file can be scanned, false if it can be skipped
     */
    protected boolean skipOrScan(String fname, long fsize) {
	boolean scan = false; // by default we won't scan
	// The limit is inclusive: a file of exactly maxFileSize bytes is still considered.
	if (fsize > maxFileSize) {
	    if (log.isTraceEnabled()) {
		log.trace("skipping {} (larger than {})", fname, FileUtils.byteCountToDisplaySize(maxFileSize));
	    }
	    return false;
	}
	// Check if the file is of a type we scan
	scan = this.isScannable(fname);
	if (log.isDebugEnabled()) {
	    if (scan)
		log.debug("scanning {}", fname);
	    else
		log.debug("skipping {} (not one of the file names/extensions we scan)", fname);
	}

	return scan;
    }

    protected boolean isScannable(String fname) {
	log.debug("about to mimeMagic {}", fname);
	File f = new File(fname);
	String onlyFileName = f.getName();
	String extension = FilenameUtils.getExtension(onlyFileName);
	// Check out the mime type:
	MagicMatch match = null;
	try {
	    // Both the mime-type check and the name/extension lists are tried; a failed or missing
	    // match falls through to the name and extension checks rather than rejecting.
	    match = Magic.getMagicMatch(f, false, true);
	} catch (MagicMatchNotFoundException e) {
	    match = null;
	} catch (MagicParseException e) {
	    log.error("This is not good ", e);
	    match = null;
	} catch (MagicException e) {
	    log.error("This is not good ", e);
	    match = null;
	}
	if (match != null) {
	    String mimeType = match.getMimeType();
	    log.debug("mime match is: {}", mimeType);
	    // An unknown type returns at once, so the name and extension lists are not consulted for
	    // it.
	    if ("???".equals(mimeType)) {
		// unknown type; avoid
		return false;
	    }
	    String[] mediaTypeAndSubType = mimeType.split("/");
	    // A type such as "a/b/c" or one without a slash is rejected here without trying the name
	    // and extension lists.
	    if (mediaTypeAndSubType.length != 2) {
		// something strange with the mime-type -- we won't scan it
		// (probably not valid -- it should
		// always be in the format of "mediaType/subtype")
		log.warn("unrecognisable mime type not comprised of media type and sub type: {}", mimeType);
		return false;
	    }
	    String mediaType = mediaTypeAndSubType[0];
	    String subType = mediaTypeAndSubType[1];
	    if ("text".equals(mediaType)) {
		// any kind of file with media type text should be scanned
		// (looking at you, text/html)
		return true;
	    }
	    // Matches structured XML subtypes such as "svg+xml" in any media type.
	    if (subType.endsWith("+xml")) {
		// any kind of application type that signifies 'xml' should be
		// scanned
		return true;
	    }
	    if (otherScannableMimeTypes.contains(mimeType)) {
		return true;
	    }

	}
	log.debug("*************** onlyFileName: {}", onlyFileName);
	if (fileNamesWeScanNoMatterWhat.contains(onlyFileName)) {
	    return true;
	}
	// find the extension
	if (extension != null && !extension.equals("")) {
	    if (fileExtensionsWeScanNoMatterWhat.contains(extension)) {
		return true;
	    }
	}
	// If we haven't returned by here, then we won't scan the file because
	// it doesn't match our known scannable criteria
	return false;
    }
}
