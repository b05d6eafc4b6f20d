/*
 * Drives a temporary work table of files to scan through one shared MyBatis SqlSession, and loads
 * stored file contents by file number or md5sum id. loadFileList drops, recreates and fills the
 * table for a download id and returns its row count. The delete and count methods then act on
 * whatever loadFileList last built. next hands out one row at a time and marks it finished in the
 * same commit. Each method ends its own transaction: writes and most reads commit, and the
 * "AndRollback" reads roll back. Any exception is logged and passed to DBUtils.rollbackAndReThrow
 * with the session.
 */
package com.garnorio.licensescanner.filefeeder;

import com.garnorio.licensescanner.beans.pojo.FileContent;
import com.garnorio.licensescanner.conf.Settings;
import com.garnorio.licensescanner.util.DBUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.ibatis.session.SqlSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBLimitlessFileContentFeeder {

	private Logger log = LoggerFactory.getLogger(getClass());

	/**
	 * Shared by every method. Each one closes its own unit of work with commit(true) or
	 * rollback(true). In MyBatis, the true flag forces the commit or rollback even when the
	 * session has seen no changes.
	 */
	private SqlSession resultsSQLMap;
	private Settings settings;

	/**
	 * Create a file feeder to load the working file table sql mapper as an argument.
	 */
	public DBLimitlessFileContentFeeder(SqlSession resultsSQLMap, Settings settings) {
		this.resultsSQLMap = resultsSQLMap;
		this.settings = settings;
	}


	/**
	 * selects all working files without changing anything in the db
	 */
	public List<FileHelper> selectAllWorkingFilesAndRollback() {
		List<FileHelper> allWorkingFiles = new ArrayList<FileHelper>();
		try {
			// A read only, so the transaction is rolled back rather than committed.
			allWorkingFiles = resultsSQLMap
					.selectList("LicenseDB.selectAllWorkingFiles");
			resultsSQLMap.rollback(true);
		} catch (Exception e) {
			log.error("This is not good: ", e);
			DBUtils.rollbackAndReThrow(e, resultsSQLMap);
		}
		// Starting from an empty list means the size logged here is 0, not a null dereference,
		// when the select never assigns the variable.
		log.info("     just selected {} files to work on.", allWorkingFiles.size());
		return allWorkingFiles;
	}

	public FileHelper next() {
		FileHelper fh = null;

		try {
			// Selecting a row and marking it finished share one commit, so each call moves one row
			// on. The result is null once no row is returned.
			fh = (FileHelper) resultsSQLMap.selectOne("LicenseDB.selectNextWorkingFile");
			if (fh != null) {
				resultsSQLMap.update("LicenseDB.finishWorkingFile", fh);
			}
			resultsSQLMap.commit(true);
		} catch (Exception e) {
			log.error("This is not good: ", e);
			DBUtils.rollbackAndReThrow(e, resultsSQLMap);
		}

		if (fh == null) {
			return null;
		} else {
			return fh;
		}
	}

	
	/**
	 * gets a list of all files to work on. Returns number of files to work on as the return result
	 * 
	 */
	public int loadFileList(int downloadID) {
		// The drop, create, populate and count run inside one commit; the count read at the end
		// becomes the returned number of files.
		Integer numberOfFiles = new Integer(0);
		log.debug("loading list of files from db for download id {}...", downloadID);
		try {
			resultsSQLMap.update("LicenseDB.dropTmpFilesToScanTable");
			resultsSQLMap.insert("LicenseDB.createTmpFilesToScanTable");
			// downloadID is the only parameter and picks which download's files fill the table.
			resultsSQLMap.insert("LicenseDB.populateTmpFilesToScanTable", downloadID);
			numberOfFiles = (Integer) resultsSQLMap.selectOne("LicenseDB.countRowsInTmpFilesToScanTable");

			resultsSQLMap.commit(true);
		} catch (Exception e) {
			log.error("This is not good: ", e);
			DBUtils.rollbackAndReThrow(e, resultsSQLMap);
		}
		log.debug("done");

		return numberOfFiles;
	}

	
	/**
	 * delete things we can't handle. At this time that's files with nulls, zero length files and files in bad states
	 */
	public int deleteUnscannableFiles() {
		int numberOfUnscannableFiles = 0;
		log.debug("deleting unscannable files...");
		try {
			// Adds the affected-row counts of the three deletes. For example, 2 files with nulls,
			// 3 of size zero and 1 in a bad state give 6.
			numberOfUnscannableFiles += resultsSQLMap.delete("LicenseDB.deleteFilesWithNullsFromTmpFilesToScanTable");
			numberOfUnscannableFiles += resultsSQLMap.delete("LicenseDB.deleteFilesOfSizeZeroFromTmpFilesToScanTable");
			numberOfUnscannableFiles += resultsSQLMap.delete("LicenseDB.deleteFilesInBadStatesFromTmpFilesToScanTable");
			resultsSQLMap.commit(true);
		} catch (Exception e) {
			log.error("This is not good: ", e);
			DBUtils.rollbackAndReThrow(e, resultsSQLMap);
		}
		log.debug("done");
		return numberOfUnscannableFiles;
	}


	/**
	 * count files with bad nulls
	 */
	public int getNumberOfBadNullFiles() {
		// Only counts; it still commits to end the read's transaction.
		Integer badNullFiles = new Integer(0);
		log.debug("checking number of files in bad states...");
		try {
			badNullFiles = (Integer) resultsSQLMap.selectOne("LicenseDB.findBadNullsInTmpFilesToScanTable");

			resultsSQLMap.commit(true);
		} catch (Exception e) {
			log.error("This is not good: ", e);
			DBUtils.rollbackAndReThrow(e, resultsSQLMap);
		}
		log.debug("done");

		return badNullFiles;
	}


	/**
	 * count files in bad states
	 */
	public int getNumberOfBadStateFiles() {
		// Same pattern as the null count above, but runs the bad-state count statement.
		Integer badStateFiles = new Integer(0);
		log.debug("checking number of files in bad states...");
		try {
			badStateFiles = (Integer) resultsSQLMap.selectOne("LicenseDB.countFilesInBadStates");

			resultsSQLMap.commit(true);
		} catch (Exception e) {
			log.error("This is not good: ", e);
			DBUtils.rollbackAndReThrow(e, resultsSQLMap);
		}
		log.debug("done");

		return badStateFiles;
	}	

	
	/**
	 * checks to see if the file names have already been scanned. Returns the number of files previously scanned
	 */
	public int deletePreviouslyScannedFiles() {
		int previouslyScanned = 0;
		log.debug("deleting previously scanned files from work table...");
		try {
		// When results are not recorded to the DB, nothing is deleted and 0 is returned, though
		// the commit still runs.
		if (settings.isRecordResultsToDB()) {
			if (settings.isDashboardable()) {
				// Runs first when dashboardable. Its row count is not added to the returned total.
				resultsSQLMap.delete("LicenseDB.deleteNonAssertedFilesFromTmpFilesToScanTable", settings);
			}
			// The three deletes are summed; for example, 4 license, 1 family and 0 VSL matches
			// return 5. Settings itself is the statement parameter.
			previouslyScanned += resultsSQLMap.delete("LicenseDB.deleteAlreadyScannedLicensesFromTmpFilesToScanTable", settings);
			previouslyScanned += resultsSQLMap.delete("LicenseDB.deleteAlreadyScannedVSLFamsFromTmpFilesToScanTable", settings);
			previouslyScanned += resultsSQLMap.delete("LicenseDB.deleteAlreadyScannedVSLsFromTmpFilesToScanTable", settings);
		}
		
		resultsSQLMap.commit(true);
		} catch (Exception e) {
			log.error("This is not good: ", e);
			DBUtils.rollbackAndReThrow(e, resultsSQLMap);
		}
		log.debug("done");

		return previouslyScanned;
	}


	public int countRowsInTmpFilesToScanTable() {
		Integer numberOfFilesToScan = null;
		try {
			numberOfFilesToScan = (Integer) resultsSQLMap.selectOne("LicenseDB.countRowsInTmpFilesToScanTable");
			
			log.debug("********** number of rows in tmp_files_to_scan table: " + numberOfFilesToScan);

			resultsSQLMap.commit(true);
		} catch (Exception e) {
			log.error("This is not good: ", e);
			DBUtils.rollbackAndReThrow(e, resultsSQLMap);
		}
		// A missing count is turned into 0 here rather than being unboxed.
		if (numberOfFilesToScan == null) {
			return 0;
		}
		return numberOfFilesToScan;
	}
	
	
	/**
	 * Return the file content from the db as a string
	 * 
	 * @param fileNumber
	 */
	protected String scanFileIntoString(long fileNumber) {
		// Reads one file's content by file number and commits.
		FileContent fc = null;
		try {
			fc = (FileContent) resultsSQLMap.selectOne("LicenseDB.selectFileContentForFileNumber", fileNumber);

			resultsSQLMap.commit(true);
		} catch (Exception e) {
			log.error("This is not good: ", e);
			DBUtils.rollbackAndReThrow(e, resultsSQLMap);
		}
		// new String(byte[]) decodes with the platform default charset, so the same bytes can give
		// different text on different hosts.
		return new String(fc.getContent());
	}
	

	/**
	 * Return the byte array directly, pass file context around as byte arrays for as long as possible.
	 * 
	 * @param fileNumber
	 */
	public byte[] scanFileIntoBytes(long fileNumber) {
		// Returns the stored bytes as loaded, with no charset decoding; the read is committed.
		FileContent fc = null;
		try {
			fc = (FileContent) resultsSQLMap.selectOne("LicenseDB.selectFileContentForFileNumber", fileNumber);

			resultsSQLMap.commit(true);
		} catch (Exception e) {
			log.error("This is not good: ", e);
			DBUtils.rollbackAndReThrow(e, resultsSQLMap);
		}
		return fc.getContent();
	}
	

	/**
	 * Same query as scanFileIntoBytes, but ends with a rollback instead of a commit.
	 */
	public byte[] scanFileIntoBytesAndRollback(long fileNumber) {
		FileContent fc = null;
		try {
			fc = (FileContent) resultsSQLMap.selectOne("LicenseDB.selectFileContentForFileNumber", fileNumber);

			resultsSQLMap.rollback(true);
		} catch (Exception e) {
			log.error("This is not good: ", e);
			DBUtils.rollbackAndReThrow(e, resultsSQLMap);
		}
		return fc.getContent();
	}
	

	/**
	 * Looks content up by md5sum id instead of file number, and returns null when no row matches.
	 */
	public byte[] scanFileIntoBytesAndRollbackMd5(long md5sumID) {
		FileContent fc = null;
		try {
			fc = (FileContent) resultsSQLMap.selectOne("LicenseDB.selectFileContentForMd5sumID", md5sumID);

			resultsSQLMap.rollback(true);
		} catch (Exception e) {
			log.error("This is not good: ", e);
			DBUtils.rollbackAndReThrow(e, resultsSQLMap);
		}
		if (fc == null) {
			return null;
		}
		return fc.getContent();
	}	

}
