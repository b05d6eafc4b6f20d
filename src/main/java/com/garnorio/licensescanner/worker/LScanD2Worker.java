package com.garnorio.licensescanner.worker;

import com.garnorio.licensescanner.batchprocessor.BatchProcessor;
import com.garnorio.licensescanner.batchprocessor.BatchScanner;
import com.garnorio.licensescanner.batchrecorder.SQLBatchRecorder;
import com.garnorio.licensescanner.beans.pojo.BatchResults;
import com.garnorio.licensescanner.beans.pojo.Md5sumIdRangeBean;
import com.garnorio.licensescanner.beans.pojo.SelectUnscannedItemsBean;
import com.garnorio.licensescanner.conf.Settings;
import com.garnorio.licensescanner.filefeeder.FileHelper;
import com.garnorio.licensescanner.util.DBUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.ibatis.session.SqlSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the daemon LScan worker.
 */
@SuppressWarnings("unchecked")
public class LScanD2Worker {
    /**
     * Logging instance. Use slf4j
     */
    private Logger log = LoggerFactory.getLogger(LScanD2Worker.class);

    /**
     * SqlMapClient for the Results database
     */
    private SqlSession resultsSQLMap;

    /**
     * SqlMapClient for the License database
     */
    private SqlSession licenseSQLMap;

    /**
     * The settings for this worker instance
     */
    private Settings settings;

    /**
     * Time to sleep if there are no items to process, so the worker does not
     * fall into a tight loop
     */
    private final long IDLE_SLEEP_INTERVAL_MS = 600000;

    BatchProcessor processor;

    SQLBatchRecorder recorder;

    /**
     * Constructor
     * Parameters are needed in order to properly initialize the SQL Map Clients.
     * 
     * @param licenseSQLMap
     * @param resultsSQLMap
     * @param settings
     */
    public LScanD2Worker(SqlSession licenseSQLMap, SqlSession resultsSQLMap, Settings settings) {
        this.licenseSQLMap = licenseSQLMap;
        this.resultsSQLMap = resultsSQLMap;
        this.settings = settings;

        // The processor scans one batch and the recorder writes its results, both built from the
        // same settings for every execute() call.
        this.processor = new BatchScanner(settings);
        this.recorder = new SQLBatchRecorder(settings);
        recorder.setResultSchema(settings.getResultsDBSchema());
    }

    /**
     * The main process, it gets file information from the database and scans
     * the files
     */
    public void execute() {

        long startTime = -1;
        long endTime = -1;

        List<FileHelper> fileContents = null;
        List<Long> md5sumIdList = new ArrayList<Long>();

        // Each session is tagged with its map name and the current thread name, so database
        // connections from concurrent workers can be told apart.
        DBUtils.setApplicationNameOnConnection(licenseSQLMap, "lscand2/licenseSQLMap/" + Thread.currentThread().getName());
        DBUtils.setApplicationNameOnConnection(resultsSQLMap, "lscand2/resultsSQLMap/" + Thread.currentThread().getName());

        startTime = System.currentTimeMillis();
        List<SelectUnscannedItemsBean> itemsToProcess = getItemsToProcess();
        endTime = System.currentTimeMillis();
        logTime(startTime, endTime, "Getting items to process");

        // An empty batch sleeps the full idle interval of 600000 ms (ten minutes) and returns, so
        // one call does at most one batch.
        if (itemsToProcess.isEmpty()) {
            log.info("No items to process -- sleeping");
            sleepForMilliseconds(IDLE_SLEEP_INTERVAL_MS);
            return;
        }

        // The first selected item's md5sum_id becomes the low-water mark, so the query's ordering
        // decides which id is recorded here.
        settings.setMd5sumIDLowWaterMarkLastIteration(itemsToProcess.get(0).getMd5sumId());
        // Both counters grow by the number of items selected, not by the number whose contents
        // were later found or recorded.
        settings.setNumMd5sumsProcessedInWholeRun(settings.getNumMd5sumsProcessedInWholeRun() + itemsToProcess.size()); // Increase by the number processed
        settings.setNumMd5sumsProcessedSinceLastEmail(settings.getNumMd5sumsProcessedSinceLastEmail() + itemsToProcess.size());

        startTime = System.currentTimeMillis();

        // Create a list of md5sum_id's to fetch the file contents with
        for (SelectUnscannedItemsBean it : itemsToProcess) {
            log.info("Examining md5sum {}, md5sum_id {}", it.getMd5sum(), it.getMd5sumId());
            md5sumIdList.add(it.getMd5sumId());
        }
        
        // The contents are fetched in one query for the whole id list rather than one query per
        // item.
        fileContents = getFileContents(settings, md5sumIdList);
        
        endTime = System.currentTimeMillis();
        logTime(startTime, endTime, "Getting file contents");

        startTime = System.currentTimeMillis();
        BatchResults br = processFiles(settings, fileContents);
        endTime = System.currentTimeMillis();
        logTime(startTime, endTime, "Scanning files");

        startTime = System.currentTimeMillis();
        // Results are written to the results session, while all reads in this class use the
        // license session.
        record(settings, resultsSQLMap, br, fileContents);
        endTime = System.currentTimeMillis();
        logTime(startTime, endTime, "Recording results");

    }

    /**
     * This will query the database to get items to process for this round.
     * 
     * @return the items to process
     */
    private List<SelectUnscannedItemsBean> getItemsToProcess() {
        List<SelectUnscannedItemsBean> itemsToProcess = new ArrayList<SelectUnscannedItemsBean>();

        log.info("Getting list of items to process from the DB. Hi-water mark md5sum: {}, filesize: {}, ", settings.getMd5SumIDHiWaterMark(), settings.getMaxFileSize());
        log.info("version_run_id: {}, limit: {}", settings.getVersionRunID(), settings.getLimit());
        try {
            // The settings object itself is the query parameter, so the hi-water mark, file size
            // limit, version_run_id and limit it carries shape the selection.
            itemsToProcess = licenseSQLMap.selectList("LicenseDB.selectUnscannedItems", settings);
            // The select only reads, so its transaction is rolled back to release it rather than
            // committed.
            licenseSQLMap.rollback(true);
        } catch (Exception e) {
            log.error("This is not good: ", e);
            // On failure the session is rolled back and the exception is rethrown, so the empty
            // list below is returned only on success.
            DBUtils.rollbackAndReThrow(e, licenseSQLMap);
        }

        return itemsToProcess;
    }

    /**
     * Gets the actual file contents for a range of md5sum_id's
     * 
     * @param settings
     * @param msirb
     * @return
     */
    private List<FileHelper> getFileContentsRange(Settings settings, Md5sumIdRangeBean msirb) {
        // This range lookup is not called from execute(), which fetches contents by id list
        // instead.
        List<FileHelper> fileContents = null;

        log.info("Getting file contents for md5sum_id's between {} and {}", msirb.getMd5sumIdMin(), msirb.getMd5sumIdMax());
        try {
            fileContents = licenseSQLMap.selectList("LicenseDB.selectFileContentD2Range", msirb);
            licenseSQLMap.rollback();
        } catch (Exception e) {
            log.error("This is not good: ", e);
            DBUtils.rollbackAndReThrow(e, licenseSQLMap);
        }
        return fileContents;
    }

    /**
     * Gets the actual file contents for items to process
     * 
     * @param settings
     * @param md5sumIdList
     * @return
     */
    private List<FileHelper> getFileContents(Settings settings,  List<Long> md5sumIdList) {
        List<FileHelper> fileContents = null;

        log.info("Getting file contents for {} items", md5sumIdList.size());
        try {
            // The list is the query parameter, so an empty list reaches the query unchanged;
            // execute() never passes one because it returns early on an empty batch.
            fileContents = licenseSQLMap.selectList("LicenseDB.selectFileContentD2List", md5sumIdList);
            licenseSQLMap.rollback();
        } catch (Exception e) {
            log.error("This is not good: ", e);
            DBUtils.rollbackAndReThrow(e, licenseSQLMap);
        }
        return fileContents;
    }

    /**
     * Processes the files
     * 
     * @param settings
     * @param fileContents
     * @return
     */
    private BatchResults processFiles(Settings settings, List<FileHelper> fileContents) {
        BatchResults results = null;

        log.info("Processing batch");
        results = processor.processFiles(fileContents);

        return results;
    }

    /**
     * Records the files
     * 
     * @param settings
     * @param sqlSession
     * @param results
     * @param itemsToProcess
     */
    private void record(Settings settings, SqlSession sqlSession, BatchResults results, List<FileHelper> itemsToProcess) {
        this.recorder.recordLScanD2(settings, sqlSession, results, itemsToProcess);
    }

    /**
     * This will simply put the current thread to sleep for the indicated number
     * of milliseconds
     * 
     * @param sleepDuration
     */
    public void sleepForMilliseconds(long sleepDuration) {
        log.info("sleeping for " + sleepDuration + " milliseconds");
        try {
            Thread.sleep(sleepDuration);
        } catch (InterruptedException e) {
            // An interrupt is turned into an unchecked exception, so it ends the caller's work
            // instead of being swallowed.
            throw new RuntimeException("Thread was interrupted while trying to sleep. This should not happen.", e);
        }
    }

    /**
     * Logs the elapsed time in seconds under the given label.
     * 
     * @param startTime
     * @param endTime
     * @param label
     */
    private void logTime(long startTime, long endTime, String label) {
        long totalTime = endTime - startTime;
        // Integer division truncates, so 1999 ms is logged as 1 s and anything under a second as 0
        // s.
        log.info("{}: Time: {} s", label, totalTime / 1000);
    }

}
