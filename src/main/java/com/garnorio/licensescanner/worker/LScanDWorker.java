/*
 * Runs one scanning worker thread against a results database held in a single MyBatis session,
 * which every method here shares. The worker checks that required indexes exist and registers
 * itself in a threads table. It then loops: it re-reads its desired state from the database,
 * claims the next download, narrows that download's file list, and scans each file with the
 * fingerprint scanner and the two VSL scanners. Results from all files are gathered in memory and
 * written in one transaction, retried on deadlocks and index collisions, together with scan
 * metrics and the stop marker.
 */
package com.garnorio.licensescanner.worker;

import com.garnorio.licensescanner.beans.pojo.BucketMatch;
import com.garnorio.licensescanner.beans.pojo.DBObjectNameBean;
import com.garnorio.licensescanner.beans.pojo.DownloadStateBean;
import com.garnorio.licensescanner.beans.pojo.LicenseBean;
import com.garnorio.licensescanner.beans.pojo.ScanMetricsBean;
import com.garnorio.licensescanner.beans.pojo.ThreadScanInfo;
import com.garnorio.licensescanner.beans.pojo.VSLBean;
import com.garnorio.licensescanner.beans.pojo.VSLFamilyBean;
import com.garnorio.licensescanner.conf.Conf;
import com.garnorio.licensescanner.conf.Settings;
import com.garnorio.licensescanner.filefeeder.DBLimitlessFileContentFeeder;
import com.garnorio.licensescanner.filefeeder.FileHelper;
import com.garnorio.licensescanner.scanner.CoalescingFingerprintScanner;
import com.garnorio.licensescanner.scanner.VSLFamilyScanner;
import com.garnorio.licensescanner.scanner.VSLScanner;
import com.garnorio.licensescanner.util.DBUtils;
import com.garnorio.licensescanner.util.LScanUtils;
import com.garnorio.licensescanner.util.Utils;
import com.garnorio.licensescanner.util.VSLUtils;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.ibatis.exceptions.PersistenceException;
import org.apache.ibatis.session.SqlSession;
import org.postgresql.util.PSQLException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The deprecation warnings suppressed here come from the boxed-type constructors (new Boolean, new
 * Integer) used in the methods below.
 */
@SuppressWarnings("deprecation")
public class LScanDWorker implements Runnable{

	private Logger log = LoggerFactory.getLogger(LScanDWorker.class);

	private CoalescingFingerprintScanner fpScanner;
	private DBLimitlessFileContentFeeder ff;
	private SqlSession resultsSQLMap;
	/**
	 * Starts as "running" and is replaced only by setSelfStateFromDB; "stopped" and "paused" are
	 * acted on, and any other value lets the worker keep claiming downloads.
	 */
	private String state = "running";
	private VSLScanner vslScanner = null;
	private VSLFamilyScanner vslFamilyScanner = null;
	/**
	 * Every license variant ID that the fingerprint scanner returns must be a key here, because
	 * storeFPScanResultsInRAM dereferences the looked-up entry without a null check.
	 */
	private Map<Integer,LicenseBean> licensesByVariantID = null;
	private Settings settings;


	/**
	 * Only stores the collaborators; no database work happens until execute runs.
	 */
	public LScanDWorker(SqlSession resultsSQLMap,Settings settings, CoalescingFingerprintScanner fpScanner, DBLimitlessFileContentFeeder ff, VSLScanner vslScanner, VSLFamilyScanner vslFamilyScanner, Map<Integer,LicenseBean> licensesByVariantID){
		this.resultsSQLMap = resultsSQLMap;
		this.settings = settings;
		this.fpScanner = fpScanner;
		this.ff = ff;
		this.vslScanner = vslScanner;
		this.vslFamilyScanner = vslFamilyScanner;
		this.licensesByVariantID = licensesByVariantID;
	}


	/**
	 * For each name in Conf.retryRecordResultsIndexes it counts matching objects in the schema and
	 * treats any count other than exactly 1 as missing. The loop does not stop at the first miss,
	 * so every missing name is logged. These are the same names the retry loop in processDownload
	 * looks for in server error messages.
	 */
	private boolean requiredDBIndexesConstraintsArePresent(String dbSchema){

		boolean allRequiredIndexesPresent = true;

		int numberOfDBObjectsFound = 0;
		try {

			for (String objName : Conf.retryRecordResultsIndexes){
				numberOfDBObjectsFound = (Integer) resultsSQLMap.selectOne("LicenseDB.findDBObject", new DBObjectNameBean(dbSchema, objName));
				if (numberOfDBObjectsFound != 1){
					log.error("Required index \"{}\" was not found.", objName);
					allRequiredIndexesPresent = false;
				}
			}

			// The forced commit ends the read transaction even though nothing was written.
			resultsSQLMap.commit(true);
		}catch ( Exception e){
			log.error("This is not good: ", e);
			DBUtils.rollbackAndReThrow(e,resultsSQLMap);
		}

		return allRequiredIndexesPresent;
	}


	/**
	 * Any exception that escapes execute is reported and then ends the whole JVM with status 1,
	 * not just this thread.
	 */
	@Override
	public void run() {
		try{
			execute();
		}catch (Exception e) {
			Utils.handleExceptionBeforeDying(settings, e, log);
			System.exit(1);
		}
	}


	/**
	 * Returns only when the index check fails, when the database asks this thread to stop, or when
	 * no work is left and the settings say to exit. Pause and stop requests are therefore seen
	 * between downloads, never in the middle of one.
	 */
	public void execute(){

		if (!requiredDBIndexesConstraintsArePresent(settings.getResultsDBSchema())){
			log.error("Thread STOPPING because one or more required indexes not found.");
			return;
		}

		// Registers with download ID 0, the same value tellDBScanStarted and tellDBScanStopped
		// record when the thread holds no download.
		insertSelfIntoThreadsTable(0);

		// The connection's application name is changed at each phase (paused, idle, processing a
		// given download_id), so database-side session listings show what this thread is doing.
		DBUtils.setApplicationNameOnConnection(resultsSQLMap,"lscand/licenseSQLMap/"+Thread.currentThread().getName());

		while (true){
			setSelfStateFromDB();
			if ("stopped".equals(state)){
				log.info("Worker thread {} coming to a complete stop.", Thread.currentThread().getName());
				return;
			}


			if ("paused".equals(state)){
				log.info("Thread paused. Will check DB periodically to see if OK to start running again.");
				DBUtils.setApplicationNameOnConnection(resultsSQLMap,"lscand/licenseSQLMap/"+Thread.currentThread().getName()+"/paused");
				// After the sleep the loop re-reads the desired state, so a paused thread resumes
				// within about 60 seconds of being set back to running.
				pause(60);

			}else {

				// getNextDownloadID maps "no row" to 0, so 0 here means nothing is waiting to be
				// scanned.
				int downloadID = getNextDownloadID();
				if (0 == downloadID){
					if (settings.isExitWhenNoMoreDownloadsToScan()){
						log.info("Thread found nothing left to do; stopping.");
						log.info("Worker thread {} coming to a complete stop.", Thread.currentThread().getName());
						return;
					}else{
						log.info("Thread running but nothing to do; waiting 60 seconds...");
						DBUtils.setApplicationNameOnConnection(resultsSQLMap,"lscand/licenseSQLMap/"+Thread.currentThread().getName()+"/running_but_no_work_to_do");
						pause(60);
					}
				}else{
					log.info("Thread running. Just acquired a new download to process; beginning download_id {}...", downloadID);
					DBUtils.setApplicationNameOnConnection(resultsSQLMap,"lscand/licenseSQLMap/"+Thread.currentThread().getName()+"/processing download_id="+downloadID);
					processDownload(downloadID);

					if ("stopped".equals(state)){
						log.info("Worker thread {} coming to a complete stop.", Thread.currentThread().getName());
						return;
					}
				}

			}

		}

	}

	/**
	 * An interrupt only ends the sleep early. It is logged and swallowed, and the caller carries
	 * on as if the full pause had elapsed.
	 */
	private void pause(int howLong) {
		try {
			TimeUnit.SECONDS.sleep(howLong);
		} catch (InterruptedException e) {
			Thread t = Thread.currentThread();
			log.info("Thread (ID: {} / Name: {}) has been interrupted. Doing nothing.", t.getId(),t.getName());
		}
	}




	/**
	 * Reads the blessed flag for the download through a mapped query and commits to close the read
	 * transaction. Any error is rolled back through DBUtils.rollbackAndReThrow.
	 */
	private boolean isDownloadBlessedOK(Integer downloadID){

		Boolean blessedOK = new Boolean(false);

		log.debug("checking to see if download blessed_ok...");

		try {
			blessedOK = (Boolean) resultsSQLMap.selectOne("LicenseDB.selectIsDownloadBlessedOK", downloadID);
			resultsSQLMap.commit(true);
		}catch (Exception e) {
			log.error("This is not good: ", e);
			DBUtils.rollbackAndReThrow(e,resultsSQLMap);
		}

		log.debug("done");
		return blessedOK;
	}



	/**
	 * Claims the download, checks the blessed flag, narrows the feeder's working file list, scans
	 * every remaining file into three in-memory result lists, and then writes them all at once.
	 * The state codes set here are 7208 when the download is not blessed, 7202 when nothing is
	 * left to scan, and 7204 when storage fails.
	 */
	private void processDownload(int downloadID){

		// Taken before the claim and the file filtering, so the recorded start time includes that
		// setup work.
		Timestamp startTime = new Timestamp(new Date().getTime());

		// These are millisecond totals. They are passed by value to recordResultsToDB, which adds
		// the three insert timings itself, so those three stay 0 in this method.
		long time = 0;
		long totalTimeToScanFilesJava = 0;
		long totalTimeToSaveResultsInRAMJava = 0;
		long totalTimeToInsertVSLResultsDB = 0;
		long totalTimeToInsertVSLFamilyResultsDB = 0;
		long totalTimeToInsertMatchStrengthResultsDB = 0;
		long totalTimeToFetchFilesDB = 0;

		// All files' results are held in these lists until the loop ends, so memory use grows with
		// the number of files in the download.
		List<VSLBean> allFoundVSLBeans = new ArrayList<>();
		List<VSLFamilyBean> allFoundVSLFamilyBeans = new ArrayList<>();
		List<BucketMatch> allFinalFingerprintRegions = new ArrayList<>();
		int numberOfRowsAffected = 0;

		// This is a conditional update, so when two workers pick the same download ID, only the
		// one whose update matches a row gets a nonzero count.
		numberOfRowsAffected = tellDBScanStarted(downloadID);

		if (0 == numberOfRowsAffected){
			log.info("Another process already started/finished scanning download ID {}; skipping.", downloadID);
			return;
		}

		// A download that is not blessed is given state 7208 and is not scanned, so it is not
		// handed out again under the same conditions.
		if (!isDownloadBlessedOK(downloadID)){
			log.info("download_id {} is not in state 820 (blessed_ok) or antiquated state 805 (unpacked_ok); skipping, and setting to state {} in downloads_to_scan", downloadID, 7208);
			setDownloadState(downloadID, 7208);
			return;
		}

		// Each feeder step narrows the same working table. For example, 100 files loaded, with 10
		// unscannable and 30 already scanned, leaves 60 to scan.
		int numberOfFiles = ff.loadFileList(downloadID);
		log.info("download_id {} has a total of {} files", downloadID, numberOfFiles);
		log.debug("********** after loadFileList: "+ff.countRowsInTmpFilesToScanTable());

		int numberOfUnscannableFiles = ff.deleteUnscannableFiles();
		log.info("download_id {} had {} files deemed unscannable", downloadID, numberOfUnscannableFiles);
		log.debug("********** after deleteUnscannableFiles: "+ff.countRowsInTmpFilesToScanTable());

		int numberOfPreviouslyScannedFiles = ff.deletePreviouslyScannedFiles();
		log.info("download_id {} had {} files that had previously been scanned", downloadID, numberOfPreviouslyScannedFiles);
		log.debug("********** after deletePreviouslyScannedFiles: "+ff.countRowsInTmpFilesToScanTable());

		int numberOfFilesToScan = ff.countRowsInTmpFilesToScanTable();
		if (numberOfFilesToScan == 0){
			log.info("No files in this download (download_id {}) need to be scanned (or remain to be scanned); marking as scanned.", downloadID);
			setDownloadState(downloadID, 7202);
			return;
		}

		log.info("{} files in this download (download_id {}) need to be scanned.", numberOfFilesToScan, downloadID);
		int numberOfFilesScanned = 0;


		// Progress is measured against numberOfFilesToScan, the count taken after both deletions.
		for (FileHelper fh : ff.selectAllWorkingFilesAndRollback()){



			// The percentage is computed before the counter is incremented. With 25 of 100 files
			// done, the 26th file logs "25.0 % done". The isInfoEnabled guard avoids building the
			// string when INFO is off.
			if (log.isInfoEnabled()) {
				log.info(""
						+ (((double) numberOfFilesScanned)/((double) numberOfFilesToScan)*100.0) + " % done"
						+ " download_id: "+downloadID+", md5sum: "+fh.getMd5sum()+", file: "+fh.getPath()
						);
			}

			// These stay null for oversized files, and the store methods below then write
			// placeholder rows for them.
			List<List<BucketMatch>> sortedFingerprintRegions = null;
			Set<VSLBean> foundVSLBeans = null;
			Set<VSLFamilyBean> foundVSLFamilyBeans = null;

			time = System.currentTimeMillis();
			// An oversized file is neither loaded nor scanned. It still reaches the store calls
			// with null results and gets special note 1.
			if (fh.getFileSize() > settings.getMaxFileSize()){
				// oversized files are not scanned, so they add no scan time
				totalTimeToScanFilesJava += 0;
			}else{
				fh.setContent(ff.scanFileIntoBytesAndRollbackMd5(fh.getMd5sumID()));

				// Skipping here also skips the store calls, the counter increment and ff.next(),
				// so a file with no content gets no result row in this run.
				if (fh.getContent() == null) {
					log.info("file {} had no content; skipping", fh.getPath());
					continue;  //this file is dead to us. Reserve judgment on its eventual scan results. Go to next file.
				}

				// The scan time covers both loading the content and scanning it, because time was
				// set before the size check.
				sortedFingerprintRegions = fpScanner.scanFileForLicenses(fh);
				totalTimeToScanFilesJava += (System.currentTimeMillis() - time);

				// From here the VSL result reads, the overlap pruning, the region organisation and
				// the three store calls all count as RAM-save time.
				time = System.currentTimeMillis();
				// The VSL and VSL-family results are read right after this file's fingerprint scan
				// and before the next file is scanned.
				foundVSLBeans = vslScanner.getFoundVSLBeans();
				foundVSLFamilyBeans = vslFamilyScanner.getFoundVSLFamilyBeans();

				// Overlaps are pruned before organizeIntoRegions, so the regions are built only
				// from the largest overlapping VSL and VSL-family finds.
				foundVSLBeans = VSLUtils.retainOnlyLargestOverlappingVSLs(foundVSLBeans);
				foundVSLFamilyBeans = VSLUtils.retainOnlyLargestOverlappingVSLFams(foundVSLFamilyBeans);

				LScanUtils.organizeIntoRegions(sortedFingerprintRegions, foundVSLBeans, foundVSLFamilyBeans);

			}


			// Each store call adds at least one row per file, either the found results or a
			// placeholder with ID 0.
			storeVSLResultsInRAM(fh, foundVSLBeans, downloadID, allFoundVSLBeans);

			storeVSLFamilyResultsInRAM(fh, foundVSLFamilyBeans, downloadID, allFoundVSLFamilyBeans);

			storeFPScanResultsInRAM(fh, sortedFingerprintRegions, downloadID, allFinalFingerprintRegions);

			totalTimeToSaveResultsInRAMJava += (System.currentTimeMillis() - time);

			time = System.currentTimeMillis();
			// The time spent in ff.next() is counted as database fetch time.
			fh = ff.next();
			totalTimeToFetchFilesDB += (System.currentTimeMillis() - time);


			// Only files that reach this point are counted, so files skipped for having no content
			// lower the progress percentage shown later.
			++numberOfFilesScanned;

		}

		log.info("100% done download_id: {}", downloadID);




		// When recording is off, the accumulated results are dropped, and numberOfRowsAffected
		// still holds the nonzero claim count from tellDBScanStarted.
		if (settings.isRecordResultsToDB()) {

			boolean keepTrying = false;
			boolean recordingOfResultsToDBSuccessful = false;
			// Each attempt repeats the whole recordResultsToDB. This is safe because the record
			// methods drop and recreate their temporary tables, and the finally block rolls back
			// any partial work before the next try.
			do{

				try {
					numberOfRowsAffected = recordResultsToDB(downloadID, startTime, totalTimeToScanFilesJava, totalTimeToSaveResultsInRAMJava,
							totalTimeToInsertVSLResultsDB, totalTimeToInsertVSLFamilyResultsDB, totalTimeToInsertMatchStrengthResultsDB,
							totalTimeToFetchFilesDB, allFoundVSLBeans, allFoundVSLFamilyBeans, allFinalFingerprintRegions);

					keepTrying = false;
					recordingOfResultsToDBSuccessful = true;
					// This single commit makes all result rows, the metrics and the stop marker
					// visible together.
					resultsSQLMap.commit(true);
				}catch(PersistenceException e){

					// A deadlock message can appear either in the PersistenceException message or
					// in the PostgreSQL server error, so both are checked.
					Throwable cause = e.getCause();

					if (e.getMessage().contains("deadlock detected")){
						log.info("Expected deadlock ({}) while trying to enter scan results for download_id {}; will try again.", e.getMessage(), downloadID);
						keepTrying = true;
					}else if ( (cause != null) && (cause instanceof PSQLException) ){
						PSQLException pe = (PSQLException) cause;

						String serverErrorMessage = pe.getServerErrorMessage().getMessage();

						if (serverErrorMessage.contains("deadlock detected")){  //there are two of these checks because the deadlock may show up either in the PersistenceException message or in the server error message
							log.info("Expected deadlock ({}) while trying to enter scan results for download_id {}; will try again.", e.getMessage(), downloadID);
							keepTrying = true;
						}else{//we need to check for violation of an index

							// A unique-violation message naming one of the configured indexes
							// means another writer inserted the same rows first, so the attempt is
							// retried rather than treated as fatal.
							for (String objName : Conf.retryRecordResultsIndexes){
								if(serverErrorMessage.contains(objName)){
									log.info("Expected collision ({}) while trying to enter scan results for download id {}; will try again.", serverErrorMessage, downloadID);
									keepTrying = true;
								}
							}

						}
					}

					// Any other persistence error ends the download with a RuntimeException, which
					// propagates out of execute and makes run exit the JVM.
					if (!keepTrying){
						log.error("This is not good ", e);
						throw new RuntimeException("Show Stopper: ", e);
					}

				}finally{
					// After a successful commit there is nothing left to undo. After a failure
					// this discards the partial inserts before the next attempt or before the
					// exception propagates.
					resultsSQLMap.rollback(true);
				}

				// There is no retry limit, so the loop continues for as long as each failure is a
				// deadlock or a listed index collision.
				if (keepTrying){
					log.info("Need to try again to enter scan results for download_id {}, but first pausing for 5 seconds.", downloadID);
					pause(5);
				}

			} while(keepTrying);

			if (recordingOfResultsToDBSuccessful){
				log.info("Storage of results for download_id {} to db successful.", downloadID);
			}else{
				log.error("Storage of results for download_id {} to db NOT successful.", downloadID);
				try {
					tellDBScanFailed(downloadID, 7204);
					resultsSQLMap.commit(true);
				}catch (Exception e) {
					log.error("This is not good: ", e);
					DBUtils.rollbackAndReThrow(e,resultsSQLMap);
				}

			}

		}




		// Here the count comes from tellDBScanStopped. A value of 0 means the stop update matched
		// no row for this download.
		if (0 == numberOfRowsAffected){
			log.warn("Another process already finished scanning download ID {}; this is bad, because we should have caught this earlier.", downloadID);
			return;
		}


	}

	/**
	 * Commits on its own, so callers must not be holding uncommitted work in the session that they
	 * expect to roll back.
	 */
	public void setDownloadState(int downloadID, int stateCode){
		DownloadStateBean ds = new DownloadStateBean(downloadID, stateCode);
		try {
			resultsSQLMap.update("LicenseDB.setDownloadState", ds);
			resultsSQLMap.commit(true);
		}catch (Exception e) {
			log.error("This is not good: ", e);
			DBUtils.rollbackAndReThrow(e,resultsSQLMap);
		}
	}

	/**
	 * Runs every write for one download inside the caller's transaction and never commits. The
	 * timing parameters are local copies: the three insert totals are measured and written into
	 * the metrics here, and the caller's variables are left unchanged.
	 */
	private int recordResultsToDB(int downloadID, Timestamp startTime, long totalTimeToScanFilesJava, long totalTimeToSaveResultsInRAMJava,
								  long totalTimeToInsertVSLResultsDB, long totalTimeToInsertVSLFamilyResultsDB, long totalTimeToInsertMatchStrengthResultsDB,
								  long totalTimeToFetchFilesDB, List<VSLBean> allFoundVSLBeans, List<VSLFamilyBean> allFoundVSLFamilyBeans,
								  List<BucketMatch> allFinalFingerprintRegions) {
		long time = System.currentTimeMillis();
		recordVSLResultsToDB(allFoundVSLBeans);
		totalTimeToInsertVSLResultsDB += (System.currentTimeMillis() - time);

		time = System.currentTimeMillis();
		recordVSLFamilyResultsToDB(allFoundVSLFamilyBeans);
		totalTimeToInsertVSLFamilyResultsDB += (System.currentTimeMillis() - time);

		time = System.currentTimeMillis();
		recordFPResultsToDB(allFinalFingerprintRegions);
		totalTimeToInsertMatchStrengthResultsDB += (System.currentTimeMillis() - time);

		// Runs after the VSL and fingerprint rows are in place, because its update and delete work
		// on those rows.
		if (settings.isOverrideFPResultsWithVSLResults()){
			overrideFPResultsWithVSLResultsWhereNecessary();
		}

		Runtime runtime = Runtime.getRuntime();
		// Heap in use when the download finishes, computed as total minus free memory.
		long jvmMemUse = runtime.totalMemory() - runtime.freeMemory();
		Timestamp stopTime = new Timestamp(new Date().getTime());

		log.info("download_id {}, jvmMemUse: {}",downloadID,jvmMemUse);
		log.info("download_id {}, totalTimeToScanFileJava: {}",downloadID,totalTimeToScanFilesJava);
		log.info("download_id {}, totalTimeToSaveResultsInRAMJava: {}",downloadID,totalTimeToSaveResultsInRAMJava);
		log.info("download_id {}, totalTimeToGetNextFileDB: {}",downloadID,totalTimeToFetchFilesDB);
		log.info("download_id {}, totalTimeToInsertVSLResultsDB: {}",downloadID,totalTimeToInsertVSLResultsDB);
		log.info("download_id {}, totalTimeToInsertVSLFamilyResultsDB: {}",downloadID,totalTimeToInsertVSLFamilyResultsDB);
		log.info("download_id {}, totalTimeToInsertMatchStrengthResultsDB: {}",downloadID,totalTimeToInsertMatchStrengthResultsDB);

		ScanMetricsBean scanMetrics = new ScanMetricsBean();
		scanMetrics.setDownloadID(downloadID);
		scanMetrics.setJvmMemUse(jvmMemUse);
		scanMetrics.setVersionRunID(getVersionRunID());
		scanMetrics.setStartTime(startTime);
		scanMetrics.setStopTime(stopTime);
		scanMetrics.setTotalTimeToScanFilesJava(totalTimeToScanFilesJava);
		scanMetrics.setTotalTimeToSaveResultsInRAMJava(totalTimeToSaveResultsInRAMJava);
		scanMetrics.setTotalTimeToInsertVSLResultsDB(totalTimeToInsertVSLResultsDB);
		scanMetrics.setTotalTimeToInsertVSLFamilyResultsDB(totalTimeToInsertVSLFamilyResultsDB);
		scanMetrics.setTotalTimeToInsertMatchStrengthResultsDB(totalTimeToInsertMatchStrengthResultsDB);
		scanMetrics.setTotalTimeToFetchFilesDB(totalTimeToFetchFilesDB);

		insertOrUpdateScanMetrics(scanMetrics);

		int numberOfRowsAffected = tellDBScanStopped(downloadID);

		log.info("...done processing download_id {}.",downloadID);
		return numberOfRowsAffected;
	}

	/**
	 * A null or zero count leads to an insert. Any other count leads to an update, so repeated
	 * attempts for the same download do not add a second metrics row.
	 */
	private void insertOrUpdateScanMetrics(ScanMetricsBean scanMetrics){

		Integer scanMetricsExist = new Integer(0);

		scanMetricsExist = (Integer) resultsSQLMap.selectOne("LicenseDB.countScanMetrics", scanMetrics);
		if (scanMetricsExist == null || scanMetricsExist == 0){

			resultsSQLMap.insert("LicenseDB.insertScanMetrics", scanMetrics);
		}else{
			resultsSQLMap.update("LicenseDB.updateScanMetrics", scanMetrics);
		}
	}




	/**
	 * The update runs before the delete, with the settings object supplying the statement
	 * parameters.
	 */
	private void overrideFPResultsWithVSLResultsWhereNecessary(){

		resultsSQLMap.update("LicenseDB.updateOverridingVSLs", settings);
		resultsSQLMap.delete("LicenseDB.deleteOverriddenLicenses", settings);

	}



	/**
	 * Rows for this version_run_id that already exist are deleted from the temporary table before
	 * each copy. Rerunning the method, as the retry loop does, therefore does not copy the same
	 * md5 results into the result or archive tables twice.
	 */
	private void recordFPResultsToDB(List<BucketMatch> allFinalFingerprintRegions){

		resultsSQLMap.insert("LicenseDB.dropTmpFPResultTable");
		resultsSQLMap.insert("LicenseDB.createTmpFPResultTable");
		for ( BucketMatch region :  allFinalFingerprintRegions){
			resultsSQLMap.insert("LicenseDB.insertFPResult",region);
		}

		if (settings.isExpandMultiLicenseFinds()){
			resultsSQLMap.insert("LicenseDB.expandFPMultiLicenseFinds");
		}

		//delete from tmpFPResultTable the md5s that have already been scanned with this version_run_id.
		resultsSQLMap.delete("LicenseDB.deleteAlreadyScannedFromTmpFPResultTable",settings.getVersionRunID());
		resultsSQLMap.insert("LicenseDB.insertFPResultMD5TableFromTmpFPResultTable");

		resultsSQLMap.delete("LicenseDB.deleteAlreadyArchivedFromTmpFPResultTable", settings.getVersionRunID());
		resultsSQLMap.insert("LicenseDB.insertArchiveFPResultMD5TableFromTmpFPResultTable");

	}


	/**
	 * Follows the same pattern as recordFPResultsToDB: rebuild the temporary table, optionally
	 * expand multi-license finds, prune rows already stored for this version_run_id, then copy
	 * into the result table and the archive table.
	 */
	private void recordVSLResultsToDB(List<VSLBean> allFoundVSLBeans){
		resultsSQLMap.insert("LicenseDB.dropTmpVSLTable");				  //Persistence Exceptions caught in this calling method
		resultsSQLMap.insert("LicenseDB.createTmpVSLTable");			  //Persistence Exceptions caught in this calling method
		for (VSLBean vslBean : allFoundVSLBeans){
			resultsSQLMap.insert("LicenseDB.insertVSLResult",vslBean);    //Persistence Exceptions caught in this calling method
		}

		if (settings.isExpandMultiLicenseFinds()){
			resultsSQLMap.insert("LicenseDB.expandVSLMultiLicenseFinds"); //Persistence Exceptions caught in this calling method
		}

		resultsSQLMap.delete("LicenseDB.deleteAlreadyScannedVSLsFromTmpVSLTable",settings.getVersionRunID()); //Persistence Exceptions caught in this calling method
		resultsSQLMap.insert("LicenseDB.insertVSLMD5TableFromTmpVSLTable"); //Persistence Exceptions caught in this calling method

		resultsSQLMap.delete("LicenseDB.deleteAlreadyArchivedVSLsFromTmpVSLTable",settings.getVersionRunID()); //Persistence Exceptions caught in this calling method
		resultsSQLMap.insert("LicenseDB.insertArchiveVSLMD5TableFromTmpVSLTable"); //Persistence Exceptions caught in this calling method

	}



	/**
	 * Follows the same pattern for license-family results, with its own temporary, result and
	 * archive tables.
	 */
	private void recordVSLFamilyResultsToDB(List<VSLFamilyBean> allFoundVSLFamilyBeans){

		resultsSQLMap.insert("LicenseDB.dropTmpVSLFamilyTable");   //Persistence Exceptions caught in this calling method
		resultsSQLMap.insert("LicenseDB.createTmpVSLFamilyTable"); //Persistence Exceptions caught in this calling method

		for (VSLFamilyBean vslFamilyBean : allFoundVSLFamilyBeans){
			resultsSQLMap.insert("LicenseDB.insertVSLFamilyResult",vslFamilyBean); //Persistence Exceptions caught in this calling method
		}

		if (settings.isExpandMultiLicenseFinds()){
			resultsSQLMap.insert("LicenseDB.expandVSLFamilyMultiLicenseFinds");    //Persistence Exceptions caught in this calling method
		}

		//delete from tmpVSLFamilyResultTable the md5s that have already been scanned with this version_run_id.
		resultsSQLMap.delete("LicenseDB.deleteAlreadyScannedFromTmpVSLFamilyTable", settings.getVersionRunID());
		resultsSQLMap.insert("LicenseDB.insertVSLFamilyMD5TableFromTmpVSLFamilyTable");

		resultsSQLMap.delete("LicenseDB.deleteAlreadyArchivedFromTmpVSLFamilyTable", settings.getVersionRunID());
		resultsSQLMap.insert("LicenseDB.insertArchiveVSLFamilyMD5TableFromTmpVSLFamilyTable");

	}




	/**
	 * A null or empty set produces one placeholder with family ID 0. Otherwise each found bean is
	 * stamped with the file's md5sum and the version_run_id and added to the shared list.
	 */
	private void storeVSLFamilyResultsInRAM(FileHelper scannedFile, Set<VSLFamilyBean> foundVSLFamilyBeans, int downloadID, List<VSLFamilyBean> allFoundVSLFamilyBeans){

		boolean noLicenseFamilyFound = true;
		if ( (foundVSLFamilyBeans != null) && (foundVSLFamilyBeans.size() != 0) ){
			noLicenseFamilyFound = false;
		}

		if (noLicenseFamilyFound){

			VSLFamilyBean matchStrengthResult = new VSLFamilyBean();

			matchStrengthResult.setMd5sum(scannedFile.getMd5sum());
			matchStrengthResult.setLicenseFamilyID(0);
			matchStrengthResult.setVersionRunID(settings.getVersionRunID());

			// For example, with a maximum of 1,000,000 bytes, a 2,000,000-byte file gets special
			// note 1 and a 500-byte file with no finds gets 0. Found beans are not given a special
			// note here.
			matchStrengthResult.setSpecialNoteID( (scannedFile.getFileSize() > settings.getMaxFileSize())?1:0 );
			allFoundVSLFamilyBeans.add(matchStrengthResult);

		}else{
			for ( VSLFamilyBean matchStrengthResult : foundVSLFamilyBeans){

				matchStrengthResult.setMd5sum(scannedFile.getMd5sum());
				matchStrengthResult.setVersionRunID(settings.getVersionRunID());

				allFoundVSLFamilyBeans.add(matchStrengthResult);

			}

		}

	}




	/**
	 * Mirrors storeVSLFamilyResultsInRAM, using license ID 0 for the placeholder and logging each
	 * match found at INFO level.
	 */
	private void storeVSLResultsInRAM(FileHelper scannedFile, Set<VSLBean> foundVSLBeans, int downloadID, List<VSLBean> allFoundVSLBeans){

		boolean noLicenseFound = true;
		if ((foundVSLBeans != null) && (foundVSLBeans.size() != 0)){
			noLicenseFound = false;
		}

		if (noLicenseFound){

			VSLBean matchStrengthResult = new VSLBean();
			matchStrengthResult.setMd5sum(scannedFile.getMd5sum());
			matchStrengthResult.setLicenseID(0);

			matchStrengthResult.setVersionRunID(settings.getVersionRunID());
			matchStrengthResult.setSpecialNoteID( (scannedFile.getFileSize() > settings.getMaxFileSize())?1:0 );
			allFoundVSLBeans.add(matchStrengthResult);

		}else{

			for (VSLBean matchStrengthResult : foundVSLBeans){

				if (log.isInfoEnabled()) {
					log.info(""
							+ "VSL results for download_id: "+downloadID+", md5sum: "+scannedFile.getMd5sum()+", match: "+(new String(matchStrengthResult.getVsl()))+", file: "+scannedFile.getPath()
							);
				}

				matchStrengthResult.setMd5sum(scannedFile.getMd5sum());
				matchStrengthResult.setVersionRunID(settings.getVersionRunID());

				allFoundVSLBeans.add(matchStrengthResult);

			}

		}

	}



	/**
	 * A scan group ID of 0 selects the query without a scan group. Both queries take the settings
	 * object as their parameter. This only picks a candidate: the claim is made in
	 * tellDBScanStarted, where a second worker with the same ID gets 0 rows.
	 */
	private int getNextDownloadID(){
		Integer downloadID = null;

		try {

			if (settings.getScanGroupID() == 0){
				downloadID = (Integer) resultsSQLMap.selectOne("LicenseDB.selectNextUnscannedDownloadID", settings);
			}else{
				downloadID = (Integer) resultsSQLMap.selectOne("LicenseDB.selectNextUnscannedDownloadIDUsingScanGroup", settings);
			}

			if (log.isDebugEnabled()){
				if (downloadID==null) {
					log.debug("got null download_id when asked to get next download to process (considered normal when all downloads processed)");
				}else{
					log.debug("Processing download {}", downloadID);
				}
			}

			resultsSQLMap.commit(true);
		}catch (Exception e) {
			log.error("This is not good: ", e);
			DBUtils.rollbackAndReThrow(e,resultsSQLMap);
		}



		return (null == downloadID)?0:downloadID;

	}




	/**
	 * The thread's current download is recorded even when the claim fails. It is then set to 0, so
	 * the threads table never points at a download this thread did not get. The returned Integer
	 * is unboxed into the int result.
	 */
	private int tellDBScanStarted(int downloadID){
		Integer numberOfRowsAffected = null;
		try {
			ThreadScanInfo tsi = new ThreadScanInfo();

			tsi.setDownloadID(downloadID);
			tsi.setHostname(getHostname());
			tsi.setProcessName(getProcessName());
			tsi.setThreadName(getThreadName());
			tsi.setVersionRunID(getVersionRunID());

			numberOfRowsAffected = resultsSQLMap.update("LicenseDB.startScanningDownloadID", tsi);

			if (0 == numberOfRowsAffected){
				log.info("Looks like another thread is working on download_id {}; we will go look for another download_id to scan.", downloadID);
				tsi.setDownloadID(0);
			}

			resultsSQLMap.update("LicenseDB.recordScanningDownloadID", tsi);
			resultsSQLMap.commit(true);
		}catch (Exception e) {
			log.error("This is not good: ", e);
			DBUtils.rollbackAndReThrow(e,resultsSQLMap);
		}



		return numberOfRowsAffected;

	}


	/**
	 * Has no commit and no catch, so the stop update joins recordResultsToDB's transaction and is
	 * committed or rolled back with the result rows.
	 */
	private int tellDBScanStopped(int downloadID){
		Integer numberOfRowsAffected = null;
		ThreadScanInfo tsi = new ThreadScanInfo();

		tsi.setDownloadID(downloadID);
		tsi.setHostname(getHostname());
		tsi.setProcessName(getProcessName());
		tsi.setThreadName(getThreadName());
		tsi.setVersionRunID(getVersionRunID());

		numberOfRowsAffected = resultsSQLMap.update("LicenseDB.stopScanningDownloadID", tsi);

		tsi.setDownloadID(0);
		resultsSQLMap.update("LicenseDB.recordScanningDownloadID", tsi);


		return  numberOfRowsAffected;
	}


	/**
	 * Takes the failure state code as a parameter, and afterwards records that this thread holds
	 * no download (ID 0). Committing is left to the caller.
	 */
	private void tellDBScanFailed(int downloadID, int stateCode) throws SQLException{

		ThreadScanInfo tsi = new ThreadScanInfo();

		tsi.setDownloadID(downloadID);
		tsi.setHostname(getHostname());
		tsi.setProcessName(getProcessName());
		tsi.setThreadName(getThreadName());
		tsi.setVersionRunID(getVersionRunID());
		tsi.setStateCode(stateCode);

		resultsSQLMap.update("LicenseDB.failScanningDownloadID", tsi);  //SQL exception caught at upper level

		tsi.setDownloadID(0);
		resultsSQLMap.update("LicenseDB.recordScanningDownloadID", tsi); //SQL exception caught at upper level

	}


	/**
	 * Fills the same identity fields (host, process, thread name, version run ID) as every other
	 * ThreadScanInfo built in this class.
	 */
	private void insertSelfIntoThreadsTable(int downloadID){
		ThreadScanInfo tsi = new ThreadScanInfo();

		tsi.setDownloadID(downloadID);
		tsi.setHostname(getHostname());
		tsi.setProcessName(getProcessName());
		tsi.setThreadName(getThreadName());
		tsi.setVersionRunID(getVersionRunID());

		try{
			resultsSQLMap.insert("LicenseDB.insertThreadDetails", tsi);
			resultsSQLMap.commit(true);
		}catch (Exception e) {
			log.error("This is not good: ", e);
			DBUtils.rollbackAndReThrow(e,resultsSQLMap);
		}

	}






	/**
	 * Passes the worker itself as the query parameter, so the mapped statements read it through
	 * the getters below. The local variable shadows the field, and the field changes only through
	 * setState. The actual state is written back only when it differs, so unchanged iterations do
	 * a read and a commit.
	 */
	private void setSelfStateFromDB(){
		String state;

		try{
			state = (String) resultsSQLMap.selectOne("LicenseDB.checkThreadDesiredState",this);
			if (!state.equals(getState())){
				setState(state);
				resultsSQLMap.update("LicenseDB.setThreadActualState",this);
			}

			resultsSQLMap.commit(true);
		}catch (Exception e) {
			log.error("This is not good: ", e);
			DBUtils.rollbackAndReThrow(e,resultsSQLMap);
		}
	}




	/**
	 * The first match of each region represents the whole region. For example, for a region whose
	 * first match has variant ID 17, the license ID is copied from the map entry for 17.
	 */
	private void storeFPScanResultsInRAM(FileHelper scannedFile, List<List<BucketMatch>> regions, int downloadID, List<BucketMatch> allFinalFingerprintRegions){

		boolean noLicenseFound = true;
		if ((regions != null) && (regions.size() != 0)){
			noLicenseFound = false;
		}

		if (noLicenseFound) {
			BucketMatch bucketMatch = new BucketMatch();
			bucketMatch.setMd5sum(scannedFile.getMd5sum());
			bucketMatch.setLicenseID(0);
			bucketMatch.setLicenseVariantID(0);
			bucketMatch.setMatchStrength(0.0);
			bucketMatch.setVersionRunID(settings.getVersionRunID());
			bucketMatch.setSpecialNoteID( (scannedFile.getFileSize()>settings.getMaxFileSize())?1:0 );
			allFinalFingerprintRegions.add(bucketMatch);

		}else{

			for (List<BucketMatch> region : regions) {

				BucketMatch regionMatch = region.get(0);

				// Get rid of the fingerprints, we don't need to hold on to these.
				regionMatch.setFingerprints(null);

				// The license ID is taken from the variant-to-license map, not from the scanner,
				// so the stored row follows the map's grouping of variants.
				Integer matchStrengthResultLicenseID = new Integer(licensesByVariantID.get(Integer.valueOf(regionMatch.getLicenseVariantID())).getLicenseID());
				regionMatch.setLicenseID(matchStrengthResultLicenseID);

				allFinalFingerprintRegions.add(regionMatch);

				if (log.isInfoEnabled()) {
					log.info( ""
							+ "FP results for download_id: "+downloadID+", md5sum: "+scannedFile.getMd5sum()+", match: "+licensesByVariantID.get(Integer.valueOf(regionMatch.getLicenseVariantID())).getName()+", file: "+scannedFile.getPath()
							);
				}

			}

		}

	}


	/**
	 * Returns the name of the calling thread. When called from within run, that is this worker's
	 * thread.
	 */
	public String getThreadName(){
		return Thread.currentThread().getName();
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}


	/**
	 * The host, process and version-run accessors read and write the Settings object, not fields
	 * of this worker, so the setters change what every later ThreadScanInfo and result row
	 * carries.
	 */
	public String getHostname() {
		return settings.getLocalHostName();
	}

	public void setHostname(String hostname) {
		settings.setLocalHostName(hostname);
	}

	public String getProcessName() {
		return settings.getProcessName();
	}

	public void setProcessName(String processName) {
		settings.setProcessName(processName);
	}

	public Integer getVersionRunID() {
		return settings.getVersionRunID();
	}

	public void setVersionRunID(Integer versionRunID) {
		settings.setVersionRunID(versionRunID);
	}

}
