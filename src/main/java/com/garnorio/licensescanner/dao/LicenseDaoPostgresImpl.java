/*
 * Implements the DAO on PostgreSQL through a single MyBatis SqlSession, which every method uses
 * and which must be set through the constructor or the setter before any call. Each loader runs a
 * named mapped statement, either collecting rows into a list or map or streaming them to a row
 * handler, and then force-commits so the read transaction ends. On any exception it logs the error
 * and passes the exception and the session to DBUtils.rollbackAndReThrow. Loaded collections are
 * returned as unmodifiable views so scanning code shares them read-only.
 */
package com.garnorio.licensescanner.dao;

import com.garnorio.licensescanner.ahocorasick.AhoCorasick;
import com.garnorio.licensescanner.beans.pojo.BatchSettings;
import com.garnorio.licensescanner.beans.pojo.BucketMatch;
import com.garnorio.licensescanner.beans.pojo.FileContent;
import com.garnorio.licensescanner.beans.pojo.FingerprintBean;
import com.garnorio.licensescanner.beans.pojo.Job;
import com.garnorio.licensescanner.beans.pojo.LicenseBean;
import com.garnorio.licensescanner.beans.pojo.LicenseByVariantIDRowHandler;
import com.garnorio.licensescanner.beans.pojo.LicenseFamilyBean;
import com.garnorio.licensescanner.beans.pojo.LicenseVariantBean;
import com.garnorio.licensescanner.beans.pojo.Md5sumIdLowMarkBean;
import com.garnorio.licensescanner.beans.pojo.Md5sumIdScannedBean;
import com.garnorio.licensescanner.beans.pojo.NumberOfFingerprintsPerVariantIDRowHandler;
import com.garnorio.licensescanner.beans.pojo.ScanMetricsBean;
import com.garnorio.licensescanner.beans.pojo.VSLBean;
import com.garnorio.licensescanner.beans.pojo.VSLFamilyBean;
import com.garnorio.licensescanner.beans.pojo.VSLFamilyRowHandler;
import com.garnorio.licensescanner.beans.pojo.VSLRowHandler;
import com.garnorio.licensescanner.beans.pojo.WorkingFingerprintsRowHandler;
import com.garnorio.licensescanner.conf.Settings;
import com.garnorio.licensescanner.filefeeder.FileHelper;
import com.garnorio.licensescanner.util.DBUtils;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.SqlSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseDaoPostgresImpl implements LicenseDao {

	/**
	 * Uses getClass() rather than a fixed class, so a subclass logs under its own name.
	 */
	private Logger log = LoggerFactory.getLogger(this.getClass());

	/**
	 * Protected so subclasses run statements on the same session; every statement and commit in
	 * this class goes through it.
	 */
	protected SqlSession licenseDbSqlMap;

	/**
	 * Leaves the session null, so setLicenseDbSqlMap must be called before any query method, or
	 * the first call on the session throws NullPointerException.
	 */
	public LicenseDaoPostgresImpl() {
	}

	public LicenseDaoPostgresImpl(SqlSession licenseDbSqlMap) {
		this.licenseDbSqlMap = licenseDbSqlMap;
		log.info("Created Postgres License DAO.");
	}

	public SqlSession getLicenseDbSqlMap() {
		return licenseDbSqlMap;
	}

	public void setLicenseDbSqlMap(SqlSession licenseDbSqlMap) {
		this.licenseDbSqlMap = licenseDbSqlMap;
	}

	/**
	 * Before choosing a statement, checks the table schema so one code path serves both the older
	 * and newer table layouts.
	 */
	@Override
	public void loadVSLs(Settings settings, List<VSLBean> vsls, AhoCorasick<VSLBean> ahoCorasick) {
		log.info("Please wait while I load the VSLs...");
		VSLRowHandler rowHandler = new VSLRowHandler(vsls, ahoCorasick);
		try {
			// A non-null result means the probe statement found the protex_only column in the
			// schema given by settings; null means it is absent.
			Object licenseVSLsTableHasProtexOnlyColumn = licenseDbSqlMap.selectOne("LicenseDB.selectDoesLicenseVSLsTableHaveProtexOnlyColumn", settings.getLicenseDBSchema());
			if (licenseVSLsTableHasProtexOnlyColumn != null) {
				// The table has the protex_only column.
				licenseDbSqlMap.select("LicenseDB.selectAllVSLsByLicenseIDNEW", rowHandler);
			} else {
				// Used when the probe returned null, so the query does not depend on the missing
				// column.
				licenseDbSqlMap.select("LicenseDB.selectAllVSLsByLicenseIDOLD", rowHandler);
			}
			// MyBatis commit(true) forces the commit even though nothing was written, ending the
			// read transaction held by the shared session.
			licenseDbSqlMap.commit(true);
		} catch (Exception e) {
			log.error("This is not good: ", e);
			// Rolls back the shared session so a failed read does not leave it in a broken
			// transaction for the next caller.
			DBUtils.rollbackAndReThrow(e, licenseDbSqlMap);
		}
		log.info("...done!");
	}

	@Override
	public List<VSLBean> loadVSLs(Settings settings) {
		List<VSLBean> vslBeanList = null;
		log.info("Please wait while I load the VSLs...");
		try {
			// Same schema probe as the handler-based overload, so both overloads pick the same
			// statement for a given database.
			Object licenseVSLsTableHasProtexOnlyColumn = licenseDbSqlMap.selectOne("LicenseDB.selectDoesLicenseVSLsTableHaveProtexOnlyColumn", settings.getLicenseDBSchema());
			if (licenseVSLsTableHasProtexOnlyColumn != null) {
				// The table has the protex_only column.
				vslBeanList = licenseDbSqlMap.selectList("LicenseDB.selectAllVSLsByLicenseIDNEW");
			} else {
				vslBeanList = licenseDbSqlMap.selectList("LicenseDB.selectAllVSLsByLicenseIDOLD");
			}
			licenseDbSqlMap.commit(true);
		} catch (Exception e) {
			log.error("This is not good: ", e);
			DBUtils.rollbackAndReThrow(e, licenseDbSqlMap);
		}
		log.info("...done! size {}", vslBeanList.size());
		// Returns a read-only view over the MyBatis list; callers that try to add or remove get
		// UnsupportedOperationException.
		return Collections.unmodifiableList(vslBeanList);
	}

	@Override
	public void loadVSLFamilies(List<VSLFamilyBean> familyVSLs, AhoCorasick<VSLFamilyBean> ahoCorasick) {
		log.info("Please wait while I load the VSL families...");
		VSLFamilyRowHandler rowHandler = new VSLFamilyRowHandler(familyVSLs, ahoCorasick);
		try {
			// No schema probe here: the family statement is the same for both table layouts.
			licenseDbSqlMap.select("LicenseDB.selectAllVSLsByLicenseFamilyID", rowHandler);
			licenseDbSqlMap.commit(true);
		} catch (Exception e) {
			log.error("This is not good: ", e);
			DBUtils.rollbackAndReThrow(e, licenseDbSqlMap);
		}
		log.info("...done!");
	}

	@Override
	public List<VSLFamilyBean> loadVSLFamilies(Settings settings) {
		List<VSLFamilyBean> vslFamilyBeanList = null;
		log.info("Please wait while I load the VSL families...");
		try {
			vslFamilyBeanList = licenseDbSqlMap.selectList("LicenseDB.selectAllVSLsByLicenseFamilyID");
			licenseDbSqlMap.commit(true);
		} catch (Exception e) {
			log.error("This is not good: ", e);
			DBUtils.rollbackAndReThrow(e, licenseDbSqlMap);
		}
		log.info("...done! size {}", vslFamilyBeanList.size());
		return Collections.unmodifiableList(vslFamilyBeanList);
	}

	@Override
	public Map<Integer, LicenseFamilyBean> loadLicenseFamiliesByLicenseFamilyID() {
		Map<Integer, LicenseFamilyBean> licenseFamiliesByLicenseFamilyID = null;
		try {
			// MyBatis selectMap keys each result object by its licenseFamilyID property; the null
			// argument means the statement takes no parameter.
			licenseFamiliesByLicenseFamilyID = licenseDbSqlMap.selectMap("LicenseDB.selectAllLicenseFamilies", null, "licenseFamilyID");
			licenseDbSqlMap.commit(true);
		} catch (Exception e) {
			log.error("This is not good: ", e);
			DBUtils.rollbackAndReThrow(e, licenseDbSqlMap);
		}
		return Collections.unmodifiableMap(licenseFamiliesByLicenseFamilyID);
	}

	@Override
	public FileHelper getFileFromDataSource(long fileNumber) {
		FileHelper fh = null;
		try {
			// The file number is boxed to Long for the mapped statement; MyBatis selectOne yields
			// null when no row matches and throws when more than one does.
			fh = licenseDbSqlMap.selectOne("LicenseDB.selectFileAndFileContentFromFile905", Long.valueOf(fileNumber));
			licenseDbSqlMap.commit(true);
		} catch (Exception e) {
			log.error("This is not good: ", e);
			DBUtils.rollbackAndReThrow(e, licenseDbSqlMap);
		}
		return fh;
	}

	@Override
	public FileContent getFileContentFromDataSource(long md5sumID) {
		return null;
	}

	@Override
	public LicenseVariantBean getLicenseVariantFromDataSource(long licenseVariantID) {
		return null;
	}

	@Override
	public void determineHiWaterMark(Settings settings) {
	}

	@Override
	public <T> List<T> selectFileRange(BatchSettings job) {
		return null;
	}

	@Override
	public <T> List<T> getItemsToProcess(Settings settings) {
		return null;
	}

	@Override
	public <T> List<T> selectAllWorkingFiles() {
		return null;
	}

	@Override
	public <T> List<T> selectNextWorkingFile() {
		return null;
	}

	@Override
	public boolean requiredDBIndexesConstraintsArePresent(String dbSchemaName) {
		return false;
	}

	@Override
	public boolean isDownloadBlessedOK(Integer downloadID) {
		return false;
	}

	@Override
	public int getNextDownloadID() {
		return 0;
	}

	@Override
	public int tellDataSourceScanStarted(int downloadID) {
		return 0;
	}

	@Override
	public int tellDataSouceScanStopped(int downloadID) {
		return 0;
	}

	@Override
	public void tellDataSourceScanFailed(int downloadID, int stateCode) {
	}

	@Override
	public void setApplicationName(String appName) {
	}

	@Override
	public <T> void initFetcher(Settings settings) {
	}

	@Override
	public Map<Long, Map<Integer, List<FingerprintBean>>> loadWorkingFingerprintsTable() {

		// Outer map is created here and filled by the row handler, which is expected to build the
		// inner maps and lists as rows arrive.
		Map<Long, Map<Integer, List<FingerprintBean>>> workingFingerprints = new HashMap<Long, Map<Integer, List<FingerprintBean>>>();
		WorkingFingerprintsRowHandler workingFPRowHandler = new WorkingFingerprintsRowHandler(workingFingerprints);
		try {
			licenseDbSqlMap.select("LicenseDB.selectAllWorkingFingerprints", workingFPRowHandler);
			licenseDbSqlMap.commit(true);
		} catch (Exception e) {
			log.error("This is not good: ", e);
			DBUtils.rollbackAndReThrow(e, licenseDbSqlMap);
		}
		// Wraps bottom-up: each inner list is replaced by a read-only view before its inner map is
		// wrapped, since put on the wrapped map would throw. Replacing the value of an existing
		// key in the outer HashMap is not a structural change, so overwriting entries while
		// iterating its entrySet does not trigger ConcurrentModificationException.
		for (Map.Entry<Long, Map<Integer, List<FingerprintBean>>> e : workingFingerprints.entrySet()) {
			for (Map.Entry<Integer, List<FingerprintBean>> i : e.getValue().entrySet()) {
				List<FingerprintBean> readOnlyList = Collections.unmodifiableList(i.getValue());
				// Overwrites an existing key of the inner map, never adds one, so the set being
				// iterated keeps the same entries.
				e.getValue().put(i.getKey(), readOnlyList);
			}
			Map<Integer, List<FingerprintBean>> readOnlyMap = Collections.unmodifiableMap(e.getValue());
			workingFingerprints.put(e.getKey(), readOnlyMap);
		}
		// After the loop every level is read-only: the outer view, each inner map and each
		// fingerprint list.
		return Collections.unmodifiableMap(workingFingerprints);
	}

	@Override
	public Map<Integer, LicenseVariantBean> loadVariantsByVariantID() {
		Map<Integer, LicenseVariantBean> variantsByVariantID = null;
		try {
			// Same selectMap pattern as the family loader, keyed by each bean's licenseVariantID
			// property.
			variantsByVariantID = licenseDbSqlMap.selectMap("LicenseDB.selectAllVariants", null, "licenseVariantID");
			licenseDbSqlMap.commit(true);
		} catch (Exception e) {
			log.error("This is not good: ", e);
			DBUtils.rollbackAndReThrow(e, licenseDbSqlMap);
		}
		return Collections.unmodifiableMap(variantsByVariantID);
	}

	@Override
	public Map<Integer, LicenseBean> loadLicensesByVariantID() {
		// Unlike the other loaders, this handler builds its own map, which is read from it only
		// after select has streamed every row.
		LicenseByVariantIDRowHandler lbvrh = new LicenseByVariantIDRowHandler();
		try {
			licenseDbSqlMap.select("LicenseDB.selectAllLicensesByVariantID", lbvrh);
			licenseDbSqlMap.commit(true);
		} catch (Exception e) {
			log.error("This is not good: ", e);
			DBUtils.rollbackAndReThrow(e, licenseDbSqlMap);
		}
		// Wraps the handler's map in a read-only view.
		return Collections.unmodifiableMap(lbvrh.getLicensesByVariantID());
	}

	@Override
	public Map<Integer, Integer> loadNumberOfFingerprintsPerVariantID() {
		// Created here and given to the handler, so the map returned is the one the handler filled
		// during select.
		Map<Integer, Integer> numberOfFingerprintsPerVariantID = new HashMap<Integer, Integer>();
		NumberOfFingerprintsPerVariantIDRowHandler numberOfFingerprintsPerVariantIDRowHandler = new NumberOfFingerprintsPerVariantIDRowHandler(
																										numberOfFingerprintsPerVariantID);
		try {
			// Streams each row of the per-variant fingerprint count query to the handler instead
			// of collecting a list first.
			licenseDbSqlMap.select("LicenseDB.selectNumberOfWorkingFingerprintsPerVariantID",
								   numberOfFingerprintsPerVariantIDRowHandler);
			licenseDbSqlMap.commit(true);
		} catch (Exception e) {
			log.error("This is not good: ", e);
			DBUtils.rollbackAndReThrow(e, licenseDbSqlMap);
		}
		return Collections.unmodifiableMap(numberOfFingerprintsPerVariantID);
	}

	@Override
	public int selectFPResultArchiveExists(BucketMatch region) {
		return 0;
	}

	@Override
	public int selectVSLArchiveExists(VSLBean vsl) {
		return 0;
	}
	
	@Override
	public int selectVSLFamilyArchiveExists(VSLFamilyBean vslf) {
		return 0;
	}
	
	@Override
	public void recordFPResults(List<BucketMatch> allFinalFingerprintRegions) {
	}

	@Override
	public void recordVSLResults(List<VSLBean> allFoundVSLBeans) {
	}

	@Override
	public void recordVSLFamResults(List<VSLFamilyBean> allFoundVSLFamilyBeans) {
	}

	@Override
	public void insertMd5sumIdScanned(Md5sumIdScannedBean misb) {
	}

	@Override
	public void insertMd5sumIdIterLoMark(Md5sumIdLowMarkBean milmb) {
	}

	@Override
	public void insertFPResult(BucketMatch region) {
	}

	@Override
	public void insertFPResultArchive(BucketMatch region) {
	}

	@Override
	public void insertVSLResult(VSLBean vsl) {
	}

	@Override
	public void insertVSLResultArchive(VSLBean vsl) {
	}

	@Override
	public void insertVSLFamilyResult(VSLFamilyBean vslf) {
	}

	@Override
	public void insertVSLFamilyResultArchive(VSLFamilyBean vslf) {
	}

	@Override
	public void setDownloadState(int downloadID, int stateCode) {
	}

	@Override
	public void setPartition(Job job) {
	}

	@Override
	public Job getUntakenJob(Settings settings) {
		return null;
	}

	@Override
	public Job markJobAsDone(Job thisJob) {
		return null;
	}

	@Override
	public int loadFileList(int downloadID) {
		return 0;
	}

	@Override
	public int deleteUnscannableFiles() {
		return 0;
	}

	@Override
	public int getNumberOfBadNullFiles() {
		return 0;
	}

	@Override
	public int getNumberOfBadStateFiles() {
		return 0;
	}

	@Override
	public int deletePreviouslyScannedFiles() {
		return 0;
	}

	@Override
	public int countRowsInTmpFilesToScanTable() {
		return 0;
	}

	@Override
	public String scanFileIntoString(long md5sumID) {
		return null;
	}

	@Override
	public byte[] scanFileIntoBytes(long md5sumID) {
		return null;
	}

	@Override
	public byte[] scanFileIntoBytesMd5(long md5sumID) {
		return null;
	}
	
	@Override
	public int recordResultsToDataSource(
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
	List<BucketMatch> allFinalFingerprintRegions)
	{
		return 0;
	}
	
	@Override
	public void insertOrUpdateScanMetrics(ScanMetricsBean scanMetrics) {
	}

	@Override
	public void overrideFPResultsWithVSLResultsWhereNecessary() {
	}

	@Override
	public void recordFPResultsToDB(List<BucketMatch> allFinalFingerprintRegions) {
	}

	@Override
	public void recordVSLResultsToDB(List<VSLBean> allFoundVSLBeans) {
	}

	@Override
	public void recordVSLFamilyResultsToDB(List<VSLFamilyBean> allFoundVSLFamilyBeans) {
	}

	@Override
	public void insertSelfIntoThreadsTable(int downloadID) {
	}

	@Override
	public void setSelfStateFromDB() {
	}
}
