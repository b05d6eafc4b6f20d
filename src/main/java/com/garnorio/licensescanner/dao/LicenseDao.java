/*
 * Declares the operations the scanner needs from its license database: loading reference data
 * (VSLs, VSL families, license families, variants, licenses and working fingerprints) into memory,
 * fetching files by number or md5sum ID, writing fingerprint, VSL and VSL-family results with
 * their archive counterparts, and tracking downloads, jobs and scan metrics. Callers depend only
 * on this interface, so an implementation can be swapped without touching the scanning code.
 */
package com.garnorio.licensescanner.dao;

import com.garnorio.licensescanner.ahocorasick.AhoCorasick;
import com.garnorio.licensescanner.beans.pojo.BatchSettings;
import com.garnorio.licensescanner.beans.pojo.BucketMatch;
import com.garnorio.licensescanner.beans.pojo.FileContent;
import com.garnorio.licensescanner.beans.pojo.FingerprintBean;
import com.garnorio.licensescanner.beans.pojo.Job;
import com.garnorio.licensescanner.beans.pojo.LicenseBean;
import com.garnorio.licensescanner.beans.pojo.LicenseFamilyBean;
import com.garnorio.licensescanner.beans.pojo.LicenseVariantBean;
import com.garnorio.licensescanner.beans.pojo.Md5sumIdLowMarkBean;
import com.garnorio.licensescanner.beans.pojo.Md5sumIdScannedBean;
import com.garnorio.licensescanner.beans.pojo.ScanMetricsBean;
import com.garnorio.licensescanner.beans.pojo.VSLBean;
import com.garnorio.licensescanner.beans.pojo.VSLFamilyBean;
import com.garnorio.licensescanner.conf.Settings;
import com.garnorio.licensescanner.filefeeder.FileHelper;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

/**
 * Interface for the data access object(DAO) that communicates directly with
 * the license DB(and the scan queue) (data source).
 */
public interface LicenseDao {

	/**
	 * Takes caller-owned collections instead of returning one; the Postgres implementation hands
	 * both the list and the automaton to the row handler that receives each VSL row, while the
	 * overload below returns the rows as an unmodifiable list.
	 */
	void loadVSLs(Settings settings, List<VSLBean> vsls, AhoCorasick<VSLBean> ahoCorasick);

	List<VSLBean> loadVSLs(Settings settings);

	/**
	 * Same two-form pattern as the VSL loaders: this form hands the caller's list and automaton to
	 * a row handler, and the Settings form returns a read-only list.
	 */
	void loadVSLFamilies(List<VSLFamilyBean> licenseLessBeans, AhoCorasick<VSLFamilyBean> ahoCorasick);

	List<VSLFamilyBean> loadVSLFamilies(Settings settings);

	/**
	 * The Postgres implementation keys each family bean by its licenseFamilyID property and
	 * returns an unmodifiable map.
	 */
	Map<Integer, LicenseFamilyBean> loadLicenseFamiliesByLicenseFamilyID();

	FileHelper getFileFromDataSource(long fileNumber);

	FileContent getFileContentFromDataSource(long md5sumID);

	LicenseVariantBean getLicenseVariantFromDataSource(long licenseVariantID);

	void determineHiWaterMark(Settings settings);

	<T> List<T> selectFileRange(BatchSettings settings);

	<T> List<T> getItemsToProcess(Settings settings);

	<T> List<T> selectAllWorkingFiles();

	<T> List<T> selectNextWorkingFile();

	boolean requiredDBIndexesConstraintsArePresent(String dbSchemaName);

	boolean isDownloadBlessedOK(Integer downloadID);

	int getNextDownloadID();

	int tellDataSourceScanStarted(int downloadID);

	int tellDataSouceScanStopped(int downloadID);

	void tellDataSourceScanFailed(int downloadID, int stateCode);

	void setApplicationName(String appName);

	<T> void initFetcher(Settings settings);
	
	/**
	 * Two-level lookup, outer key a Long and inner key an Integer, each leading to a list of
	 * fingerprints; the Postgres implementation makes both map levels and every list read-only
	 * before returning.
	 */
	Map<Long, Map<Integer, List<FingerprintBean>>> loadWorkingFingerprintsTable();

	/**
	 * Keyed by each bean's licenseVariantID property in the Postgres implementation, and returned
	 * read-only.
	 */
	Map<Integer, LicenseVariantBean> loadVariantsByVariantID();

	Map<Integer, LicenseBean> loadLicensesByVariantID();

	Map<Integer, Integer> loadNumberOfFingerprintsPerVariantID();
	
	int selectFPResultArchiveExists(BucketMatch region);

	int selectVSLArchiveExists(VSLBean vsl);
	
	int selectVSLFamilyArchiveExists(VSLFamilyBean vslf);
	
	void recordFPResults(List<BucketMatch> allFinalFingerprintRegions);

	void recordVSLResults(List<VSLBean> allFoundVSLBeans);

	void recordVSLFamResults(List<VSLFamilyBean> allFoundVSLFamilyBeans);

	void insertMd5sumIdScanned(Md5sumIdScannedBean misb);

	void insertMd5sumIdIterLoMark(Md5sumIdLowMarkBean milmb);

	void insertFPResult(BucketMatch region);

	void insertFPResultArchive(BucketMatch region);

	void insertVSLResult(VSLBean vsl);

	void insertVSLResultArchive(VSLBean vsl);

	void insertVSLFamilyResult(VSLFamilyBean vslf);

	void insertVSLFamilyResultArchive(VSLFamilyBean vslf);

	void setDownloadState(int downloadID, int stateCode);

	void setPartition(Job job);

	Job getUntakenJob(Settings settings);

	Job markJobAsDone(Job job);

	int loadFileList(int downloadID);

	int deleteUnscannableFiles();

	int getNumberOfBadNullFiles();

	int getNumberOfBadStateFiles();

	int deletePreviouslyScannedFiles();

	int countRowsInTmpFilesToScanTable();

	String scanFileIntoString(long md5sumID);

	byte[] scanFileIntoBytes(long md5sumID);

	byte[] scanFileIntoBytesMd5(long md5sumID);

	/**
	 * All six durations share the type long, so passing them in the wrong order still compiles and
	 * silently stores timings under the wrong names; keep the argument order exactly as declared.
	 */
	int recordResultsToDataSource(
	int downloadID,
	Timestamp startTime,
	long totalTimeToScanFilesJava,
	long totalTimeToSaveResultsInRAMJava,
	long totalTimeToInsertVSLResultsDB,
	long totalTimeToInsertVSLFamilyResultsDB,
	long totalTimeToInsertMatchStrengthResultsDB,
	long totalTimeToFetchFilesDB,
	List<VSLBean> allFoundVSLBeans,
	List<VSLFamilyBean> allFoundVSLFamilyBeans,
	List<BucketMatch> allFinalFingerprintRegions);

	void insertOrUpdateScanMetrics(ScanMetricsBean scanMetrics);

	void overrideFPResultsWithVSLResultsWhereNecessary();

	void recordFPResultsToDB(List<BucketMatch> allFinalFingerprintRegions);

	void recordVSLResultsToDB(List<VSLBean> allFoundVSLBeans);

	void recordVSLFamilyResultsToDB(List<VSLFamilyBean> allFoundVSLFamilyBeans);

	void insertSelfIntoThreadsTable(int downloadID);

	void setSelfStateFromDB();
}
