/*
 * Runs a batch-scanning worker that repeatedly claims an open job from a job database, scans the
 * job's ID range in fixed-size batches and marks the job finished. run drives the loop:
 * getUntakenJob claims a job with a select followed by a conditional update, scanPartition passes
 * each batch from the fetcher to the processor and then to the recorder, and markJobAsDone commits
 * the finish. Job-database access goes through one SqlSessionFactory built in the constructor,
 * with a fresh session opened and closed for each claim or finish. Email notices mark startup and
 * the start and end of each job.
 */
package com.garnorio.licensescanner.batchrunner;

import com.garnorio.licensescanner.batchfetcher.BatchFetcher;
import com.garnorio.licensescanner.batchprocessor.BatchProcessor;
import com.garnorio.licensescanner.batchprocessor.BatchScanner;
import com.garnorio.licensescanner.batchrecorder.BatchRecorder;
import com.garnorio.licensescanner.batchrecorder.SQLBatchRecorder;
import com.garnorio.licensescanner.beans.pojo.BatchResults;
import com.garnorio.licensescanner.beans.pojo.BatchSettings;
import com.garnorio.licensescanner.beans.pojo.Job;
import com.garnorio.licensescanner.conf.Settings;
import com.garnorio.licensescanner.email.EmailWorker;
import com.garnorio.licensescanner.filefeeder.FileHelper;
import com.garnorio.licensescanner.util.DBUtils;

import java.util.List;

import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BatchRunner {
	private Logger						log					= LoggerFactory.getLogger(getClass());
	private Settings					settings;
	/**
	 * Factory for the job-queue database; initJobSqlSession opens every job session from it.
	 */
	private SqlSessionFactory			jobSqlFactory;

	/**
	 * The three pipeline stages used by scanPartition, created once in the constructor and reused
	 * for every job and batch.
	 */
	BatchFetcher						fetcher;
	BatchProcessor						processor;
	BatchRecorder						recorder;

	public BatchRunner(Settings settings) {
		this.settings = settings;
		this.jobSqlFactory = initJobSqlFactory(settings);

		this.fetcher = new BatchFetcher(settings);
		this.processor = new BatchScanner(settings);

		this.recorder = new SQLBatchRecorder(settings);
	}

	/**
	 * Sends a startup email, then claims and scans jobs one at a time until getUntakenJob returns
	 * null, which ends the method. A job is marked done only after scanPartition returns, so an
	 * exception during scanning leaves the job unmarked and propagates out of run.
	 */
	public void run() {
		EmailWorker.sendEmail(settings, settings.getProgramName() + "/" + settings.getProcessName() + " on " + settings.getLocalHostName() + " starting up",
				"Batch processor starting up.");
		Job job;
		while (true) {
			// Get batch work queue from db
			job = getUntakenJob(settings);
			if (job == null) {
				return;
			}

			EmailWorker.sendEmail(settings, settings.getProgramName() + "/" + settings.getProcessName() + " on " + settings.getLocalHostName() + " starting job",
					"Batch processor starting this job:" + job);
			scanPartition(settings.getBatchSize(), processor, fetcher, recorder, job);
			markJobAsDone(job);
			EmailWorker.sendEmail(settings, settings.getProgramName() + "/" + settings.getProcessName() + " on " + settings.getLocalHostName() + " finishing job",
					"Batch processor finished this job:" + job);

			// Fixed 10-second pause after each job before polling for the next one.
			long sleepDuration = 10000;
			sleepForMilliseconds(sleepDuration);
		}

	}

	private void sleepForMilliseconds(long sleepDuration) {
		log.info("sleeping for " + sleepDuration + " milliseconds");
		try {
			Thread.sleep(sleepDuration);
		} catch (InterruptedException e) {
			// An interruption becomes an unchecked exception, which ends run instead of continuing
			// the job loop.
			throw new RuntimeException("Thread was interrupted while trying to sleep. This should not happen.", e);
		}
	}

	/**
	 * Walks the job's ID range in inclusive windows of batchSize IDs, starting from the ID the
	 * recorder returns. Example: batchSize 1000, start 1 and last ID 2500 give windows 1–1000,
	 * 1001–2000 and 2001–3000. The final window can reach past the job's last ID, and the loop
	 * stops once firstID exceeds that ID.
	 */
	private void scanPartition(long batchSize, BatchProcessor processor, BatchFetcher fetcher, BatchRecorder recorder, Job job) {
		// do
		// while not finished with partition:
		//
		// fetch batch of contents
		// process batch of contents
		// update results database
		long startingMd5sumID = recorder.setPartition(job);
		// Both stages are bound to the job before any batch is fetched or recorded, and the first
		// ID to scan comes from the recorder rather than from the job.
		fetcher.setPartition(job);
		// Subtracting one keeps each window inclusive at both ends while holding exactly batchSize
		// IDs.
		long batchStep = batchSize - 1;
		long lastID = 0;
		long firstID = startingMd5sumID;
		for (; firstID <= job.getLastMd5sumID(); firstID += batchSize) {
			lastID = firstID + batchStep;
			BatchSettings batchSettings = new BatchSettings(job.getSchemaName(), job.getTableName(), firstID, lastID);
			log.info("working on batch {}", batchSettings);
			List<FileHelper> fileContents = fetcher.getBatch(batchSettings);
			BatchResults results = processor.processFiles(fileContents);
			// Shifting right by 20 converts bytes to mebibytes, so 2147483648 bytes logs as 2048
			// MB. TOTAL is the JVM's maximum heap, ALLOC is the heap currently reserved, and FREE
			// is the unused part of ALLOC.
			log.info("MEMORY --- TOTAL: {} MB", Runtime.getRuntime().maxMemory() >> 20);
			log.info("MEMORY --- ALLOC: {} MB", Runtime.getRuntime().totalMemory() >> 20);
			log.info("MEMORY --- FREE:  {} MB", Runtime.getRuntime().freeMemory() >> 20);
			// Each window is fetched, scanned and written before the next window's range is
			// computed.
			recorder.record(batchSettings, results);

		}
	}

	private SqlSessionFactory initJobSqlFactory(Settings settings) {
		SqlSessionFactory factory = DBUtils.initSQLSessionFactory(settings.getJobDBHost(), settings.getJobDBPort(), settings.getJobDBName(), settings.getJobDBUsername(),
				settings.getJobDBPassword(),
				settings.getDaemonSqlMapConfigFile());
		return factory;
	}

	private SqlSession initJobSqlSession() {
		SqlSession sqlMapSession = DBUtils.initSQLMapSession(jobSqlFactory);
		// Labels the connection with "lscand/", this class's simple name and the current thread's
		// name.
		DBUtils.setApplicationNameOnConnection(sqlMapSession, "lscand/" + this.getClass().getSimpleName() + "/" + Thread.currentThread().getName());
		return sqlMapSession;
	}

	/**
	 * Claims one open job by selecting a candidate and then updating it, and returns that job, or
	 * null when the select finds no open job. An update count of 1 means the claim succeeded. A
	 * count of 0 sends the loop back to select again. The settings argument is the select's
	 * parameter object.
	 */
	public Job getUntakenJob(Settings settings) {
		SqlSession jobSqlSession = initJobSqlSession();
		Job job = null;
		// Try to check out a job; if we fail, it means someone else beat us to it, so try again
		try {
		while (true) {
			try {
				job = jobSqlSession.selectOne("selectOpenJob", settings);
				// The select wrote nothing, so a forced rollback ends its transaction and the
				// claiming update runs in a transaction of its own.
				jobSqlSession.rollback(true);
			} catch (Exception e) {
				log.error("This is not good: ", e);
				DBUtils.rollbackAndReThrow(e, jobSqlSession);
			}

			// If there's no open job found, let the upper layers know
			if (job == null) {
				log.info("no more jobs in work queue");
				break;
			}

			int rowsUpdated = 0;
			// If the select found an open job, try to atomically take it
			try {
				log.info("******************** job: {}", job);
				rowsUpdated = jobSqlSession.update("tryToClaimOpenJob", job);
				log.debug("******************** rowsUpdated (job claimed): {}", rowsUpdated);
				// The forced commit makes the claim durable before the update count is checked.
				jobSqlSession.commit(true);
			} catch (Exception e) {
				log.error("This is not good: ", e);
				DBUtils.rollbackAndReThrow(e, jobSqlSession);
			}

			// This should never hit, but just in case.
			if (rowsUpdated > 1) {
				throw new RuntimeException("More than one job was successfully updated in lscan_batch_control.work_queue. " +
						"This is supposed to be impossible.");
			}
			// This should never hit, but just in case.
			if (rowsUpdated < 0) {
				throw new RuntimeException("A negative number of rows was successfully updated in lscan_batch_control.work_queue. " +
						"This is supposed to be impossible.");
			}
			if (rowsUpdated == 1) {
				break;
			} else {
				// let's try again
				continue;
			}
		}

		} finally {
			// Runs on every exit, including the exception paths that rethrow.
			jobSqlSession.close();
		}
		return job;
	}

	/**
	 * Runs LicenseDB.markJobAsFinished with the job as its parameter, commits, and returns the
	 * same Job object it was given.
	 */
	public Job markJobAsDone(Job job) {
		SqlSession sqlSession = initJobSqlSession();
		try {
			sqlSession.update("LicenseDB.markJobAsFinished", job);
			sqlSession.commit(true);
		} catch (Exception e) {
			log.error("This is not good: ", e);
			DBUtils.rollbackAndReThrow(e, sqlSession);
		} finally {
			sqlSession.close();
		}
		return job;
	}

}
