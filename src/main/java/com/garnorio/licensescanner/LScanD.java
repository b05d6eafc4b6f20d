/*
 * Runs a multi-threaded license scanning daemon. main reads the hostname, the command-line
 * switches and a properties file into one Settings object, registers a shutdown hook, then calls
 * start. start records the process id and writes a PID lock file unless it is only registering a
 * version. It then reconciles the scanner version and version_run_id with the results database and
 * resets the process rows. Next it loads the fingerprint, variant, license and per-variant count
 * tables once into read-only maps that every worker thread shares, and builds one results session,
 * scanner set and file feeder per thread. Finally it starts an e-mail thread, joins all workers,
 * stops the e-mail thread by clearing its run flag and records a stop time.
 */
package com.garnorio.licensescanner;

import com.garnorio.licensescanner.beans.pojo.FingerprintBean;
import com.garnorio.licensescanner.beans.pojo.LicenseBean;
import com.garnorio.licensescanner.beans.pojo.LicenseByVariantIDRowHandler;
import com.garnorio.licensescanner.beans.pojo.LicenseVariantBean;
import com.garnorio.licensescanner.beans.pojo.NumberOfFingerprintsPerVariantIDRowHandler;
import com.garnorio.licensescanner.beans.pojo.WorkingFingerprintsRowHandler;
import com.garnorio.licensescanner.conf.Conf;
import com.garnorio.licensescanner.conf.Settings;
import com.garnorio.licensescanner.dao.LicenseDao;
import com.garnorio.licensescanner.dao.LicenseDaoPostgresImpl;
import com.garnorio.licensescanner.email.EmailWorker;
import com.garnorio.licensescanner.filefeeder.DBLimitlessFileContentFeeder;
import com.garnorio.licensescanner.scanner.CharacterListener;
import com.garnorio.licensescanner.scanner.CoalescingFingerprintScanner;
import com.garnorio.licensescanner.scanner.VSLFamilyScanner;
import com.garnorio.licensescanner.scanner.VSLScanner;
import com.garnorio.licensescanner.shutdownhook.ShutDownHook;
import com.garnorio.licensescanner.util.DBUtils;
import com.garnorio.licensescanner.util.Utils;
import com.garnorio.licensescanner.worker.LScanDWorker;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.io.FileUtils;
import org.apache.ibatis.session.SqlSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static methods. The whole daemon is driven from main, and no instance of this class
 * is created.
 */
public class LScanD {

	private static Logger log = LoggerFactory.getLogger(LScanD.class);

	/**
	 * Any unrecoverable setup problem ends the process with status 1 before any database work: an
	 * unknown hostname, bad options, a missing or unloadable config file, or weights that do not
	 * sum to 100. A -h request prints usage and returns without touching the config.
	 */
	public static void main(String[] argv) {

		String hostname = null;
		try {
			// The hostname is needed later in settings, so failing to resolve it stops the process
			// before options are even parsed.
			hostname = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e2) {
			System.err.println("Could not determine hostname. ABORTING.");
			e2.printStackTrace(System.err);
			System.exit(1);
		}

		/***
		 * Parse command-line options...
		 */
		Options options = new Options();

		// Each option is registered under a short and a long name. hasOption checks below use the
		// short names.
		options.addOption("h", "help", false, "print help");

		options.addOption("c", "config", true, "lscand config file");
		options.addOption("v", "new-version", false, "register a new version of the license scanner with the db");
		options.addOption("n", "new-version-run-id", false, "register a new version run, and its configuration, with the db");

		CommandLineParser parser = new PosixParser();
		CommandLine cmd = null;
		try {
			// A parse failure exits, so cmd is never null after this block.
			cmd = parser.parse(options, argv);
		} catch (ParseException e) {
			log.error("problem parsing command-line options: ", e);
			System.exit(1);
		}

		if (cmd.hasOption("h")) {
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp("ScanForFingerprints", options);
			return;
		}

		// When -c is absent the file named by Conf.DEFAULT_DAEMON_CONFIG_FILE is used. A missing
		// file is fatal either way.
		String confFileName = cmd.getOptionValue("c", Conf.DEFAULT_DAEMON_CONFIG_FILE);
		log.info("lscand conf file: {}", confFileName);

		File confFile = new File(confFileName);
		PropertiesConfiguration configProps = null;
		// configProps is only assigned in this branch, and the other branch exits. Every
		// configProps.get call below can therefore rely on it being non-null.
		if (confFile.exists()) {
			configProps = new PropertiesConfiguration();
			// With delimiter parsing off, a value containing commas is read as one string rather
			// than split into a list.
			configProps.setDelimiterParsingDisabled(true);
			// don't automatically save!!!!
			configProps.setAutoSave(false);
			try {
				configProps.load(confFile);
			} catch (ConfigurationException e) {
				log.error("problem with config file: {}: ", confFileName, e);
				System.exit(1);
			}
		} else {
			log.error("Unrecoverable problem: lscand config file does not exist. Exiting.");
			System.exit(1);
		}

		Settings settings = new Settings();
		
		
		// -v is refused without -n because coordinateVersionRunInfoWithDB must be able to register
		// the run id for the new version in the same pass. -n alone registers a new run id for a
		// version that already exists.
		if (cmd.hasOption("v")) {
			if (!cmd.hasOption("n"))
			{
				log.error("Sorry. To set up a new version, you are also required to set up a new version_run_id. Please use the -n option to also specify registering a new version_run_id.");
				System.exit(1);
			}
			settings.setNewVersion(true);
		}
		
		if (cmd.hasOption("n"))
		{
			settings.setNewVersionRun(true);
		}
		
		settings.setLocalHostName(hostname);

		// Every setting below falls back to its shown default when the key is absent, and each is
		// logged so a run's effective configuration is visible.
		settings.setProcessName(configProps.getString("process-name", "lscand"));
		log.info("process name: {}", settings.getProcessName());

		settings.setNumberOfThreads(configProps.getInt("number-of-threads", 4));
		log.info("number of threads: {}", settings.getNumberOfThreads());

		settings.setLicenseDBSchema(configProps.getString("license-db-schema", "lscan2"));
		log.info("license db schema: {}", settings.getLicenseDBSchema());

		settings.setLicenseDBHost(configProps.getString("license-db-host", "localhost"));
		log.info("license db host: {}", settings.getLicenseDBHost());

		settings.setLicenseDBPort(configProps.getString("license-db-port", "5432"));
		log.info("license db port: {}", settings.getLicenseDBPort());

		settings.setLicenseDBName(configProps.getString("license-db-name", "spider_db_lscan"));
		log.info("license db name: {}", settings.getLicenseDBName());

		settings.setLicenseDBUsername(configProps.getString("license-db-username", "lscan_user"));
		log.info("license db username: {}", settings.getLicenseDBUsername());

		// The password value is never logged; a fixed mask is printed in its place.
		settings.setLicenseDBPassword(configProps.getString("license-db-password", "CHANGE_ME"));
		log.info("license db password: {}", "********");

		
		
		

		settings.setResultsDBSchema(configProps.getString("results-db-schema", "public"));
		log.info("results db schema: {}", settings.getResultsDBSchema());

		settings.setResultsDBHost(configProps.getString("results-db-host", "localhost"));
		log.info("results db host: {}", settings.getResultsDBHost());

		settings.setResultsDBPort(configProps.getString("results-db-port", "5432"));
		log.info("results db port: {}", settings.getResultsDBPort());

		settings.setResultsDBName(configProps.getString("results-db-name", "lscan_batch_results"));
		log.info("results db name: {}", settings.getResultsDBName());

		settings.setResultsDBUsername(configProps.getString("results-db-username", "results_user"));
		log.info("results db username: {}", settings.getResultsDBUsername());

		settings.setResultsDBPassword(configProps.getString("results-db-password", ""));
		log.info("results db password: {}", "********");

		// Read as a string so that any form accepted by Utils.humanReadableSizeToInt can be
		// written in the config. The default is the plain number 512000.
		String maxFileSizeStr = configProps.getString("max-file-size", Long.toString(512000));
		settings.setMaxFileSize(Utils.humanReadableSizeToInt(maxFileSizeStr));
		log.info("ignoring files larger than {}", settings.getMaxFileSize());

		// Together with suppress-above these bound the reported match percentages. The default
		// upper bound of Double.MAX_VALUE suppresses nothing from above.
		settings.setSuppressBelow(configProps.getDouble("suppress-below", 50));
		log.info("suppressing matches below {}%", settings.getSuppressBelow());

		settings.setSuppressAbove(configProps.getDouble("suppress-above", Double.MAX_VALUE));
		log.info("suppressing matches above {}%", settings.getSuppressAbove());



		// This weight and largest-bucket-size-weight split a match's strength between two ratios,
		// so they are checked together below.
		settings.setFpsForVariantWeight(configProps.getDouble("fps-for-variant-weight", 80));
		log.info("weighting ratio of fps found in scanned document for each variant, compared to maxumim number of fps that could have been found for that same variant: {}% of match strength", settings.getFpsForVariantWeight());

		settings.setLargestBucketSizeWeight(configProps.getDouble("largest-bucket-size-weight", 20));
		log.info("weighting ratio of fps found in a region of the scanned document for this variant compared to the count of fps from the variant in this region that had the largest number of matches: {}% of match strength", settings.getLargestBucketSizeWeight());

		// The weights must add up to exactly 100. The defaults 80 and 20 pass, while for example
		// 70 and 25 give 95 and stop the process.
		if ((settings.getFpsForVariantWeight() + settings.getLargestBucketSizeWeight()) != 100)
		{
			log.error("fps-for-variant-weight + largest-bucket-size-weight != 100; quitting.");
			System.exit(1);
		}
		
		
		// exit the program once no more projects have downloads to process?
		settings.setExitWhenNoMoreDownloadsToScan(configProps.getBoolean("exit-when-no-more-downloads-to-scan", false));
		log.info("exit when no more downloads to scan? {}", settings.isExitWhenNoMoreDownloadsToScan());
		
		// only process downloads above this priority
		settings.setThresholdPriority(configProps.getInt("threshold-priority", 0));
		log.info("only scanning downloads above priority {}", settings.getThresholdPriority());
		
		// "version run" is a tuple of the version of the License Scanner and a 
		// a "version_run_id". This setting determines which version_run_id will be used by this run.
		settings.setVersionRunID(configProps.getInt("version-run-id", -1));
		log.info("using version run id {}", settings.getVersionRunID());
		
		// when a process is restarted, reset downloads left 'being scanned' so they are scanned again?
		settings.setRescanFailedScans(configProps.getBoolean("rescan-failed-scans", true));
		log.info("rescan failed scans? {}", settings.isRescanFailedScans());
		
		
		
		// only scan downloads with the given group id.
		settings.setScanGroupID(configProps.getInt("scan-group-id", 0));
		log.info("using scan group id {}", settings.getScanGroupID());
		
		// This file acts as a lock: createPidFile refuses to start if it already exists.
		settings.setPidFileName(configProps.getString("pid-file-name", Conf.DEFAULT_PID_FILE_NAME));
		log.info("pid/lock file: {}", settings.getPidFileName());
		
		
		settings.setRecordResultsToDB(configProps.getBoolean("record-results-to-db", true));
		log.info("record results to db? {}", settings.isRecordResultsToDB());
		


		settings.setDeltaWiggleRoom(configProps.getInt("delta-wiggle-room", 700));
		log.info("delta wiggle room: {}", settings.getDeltaWiggleRoom());
		
		
		
		settings.setDashboardable(configProps.getBoolean("dashboardable", false));
		log.info("result set small enough to be used by Morgan's dashboard tools? {}", settings.isDashboardable());
		


		settings.setOverrideFPResultsWithVSLResults(configProps.getBoolean("override-fp-results-with-vsl-results", false));
		log.info("override FP scan results with VSL scan results in same region of file? {}", settings.isOverrideFPResultsWithVSLResults());
		
		
		
		settings.setExpandMultiLicenseFinds(configProps.getBoolean("expand-multi-license-finds", true));
		log.info("expand multi-license finds into individual ids? {}", settings.isExpandMultiLicenseFinds());
		

		// The value is stored and logged here, while start opens its sessions with the literal
		// path shown there.
		settings.setDaemonSqlMapConfigFile(configProps.getString("daemon-sql-map-config-file", "mybatis/mybatis-config.xml"));
		log.info("daemon sqlMap config file: {}", settings.getDaemonSqlMapConfigFile());
		
		
		
		/***
		 * ... END parse config file...
		 */

		// add shut-down hook level cleanups...
		Runtime.getRuntime().addShutdownHook(new Thread(new ShutDownHook(settings)));

		// get stuff started...
		try {
			// Anything thrown out of start, including the RuntimeExceptions raised for an existing
			// PID file or a version mismatch, goes to Utils.handleExceptionBeforeDying before
			// exiting with status 1.
			start(cmd, settings);
		} catch (Exception e) {
			Utils.handleExceptionBeforeDying(settings, e, log);
			System.exit(1);
		}
	}

	/**
	 * The steps run in a fixed order. PID and lock come first, then version checks, then
	 * process-table setup, then the shared data load, and only after that the threads. A failure
	 * in an earlier step stops the later ones from happening.
	 */
	private static void start(CommandLine cmd, Settings settings) {

		String runTimeMXBeanName = ManagementFactory.getRuntimeMXBean().getName();

		// The runtime bean name is split at @ and its first part parsed as the process id. For
		// example, 12345@myhost yields 12345, and Integer.parseInt throws if that part is not
		// numeric.
		String runTimeMXBeanNameParts[] = runTimeMXBeanName.split("@");
		String pidStr = runTimeMXBeanNameParts[0];
		settings.setPid(Integer.parseInt(pidStr));


		// Registration-only runs (-v or -n) neither check nor create the PID file, so an existing
		// lock does not block them.
		if (!(cmd.hasOption("v") || cmd.hasOption("n")))
			createPidFile(settings);
		
		
		// main SqlSessions used by the whole program
		SqlSession mainLicenseSQLMap = DBUtils.initLicenseSQLMap(settings, "mybatis/mybatis-config.xml");
		// One session is for the license database (read-only loads and the shared Dao), the other
		// for the results database (version, process and stop-time bookkeeping).
		SqlSession mainResultsSQLMap = DBUtils.initResultsSQLMap(settings, "mybatis/mybatis-config.xml");

		// This check must happen before any scanning. A mismatch between the configured settings
		// and the stored run throws here and prevents workers from starting.
		boolean dbWasUpdated = coordinateVersionRunInfoWithDB(mainResultsSQLMap, settings);
		
		// In registration mode the process always exits here. Status 0 means something was
		// inserted, and status 1 means the version and run id were already registered, so nothing
		// changed.
		if (cmd.hasOption("v") || cmd.hasOption("n"))
		{
			if (dbWasUpdated)
			{
				log.info("DB successfully updated with new version and/or version_run_id. Stopping.");
				System.exit(0);
			}
			else
			{
				log.error("DB was not successfully updated with new version and/or version_run_id. Stopping.");
				System.exit(1);
			}
		}
		
		log.info("Beginning run for version_run_id: {}", settings.getVersionRunID());
		
		// Rows left marked as being scanned, for example by a killed process, are returned to
		// not-scanned so the workers pick them up again.
		if (settings.isRescanFailedScans())
		{
			resetDownloadsToScanBeingScanned(mainResultsSQLMap, settings);
		}
		
		setUpDBProcsAndThreadsTablesForNewRun(mainResultsSQLMap, settings);

		// trigger a gc before seeing how much mem we're using by loading all fps...
		System.gc();

		// The gc calls around the loads make the totalMemory difference a rough measure of how
		// much heap the four license tables occupy. It is only logged.
		long memBeforeDBLoad = Runtime.getRuntime().totalMemory();

		// All four maps are loaded once and shared by every worker. They come back read-only, so
		// no thread can alter what another thread scans against.
		Map<Long, Map<Integer, List<FingerprintBean>>> workingFingerprints = loadWorkingFingerprintsTable(mainLicenseSQLMap);

		Map<Integer, LicenseVariantBean> variantsByVariantID = loadVariantsByVariantID(mainLicenseSQLMap);

		Map<Integer, LicenseBean> licensesByVariantID = loadLicensesByVariantID(mainLicenseSQLMap);

		Map<Integer, Integer> numberOfFingerprintsPerVariantID = loadNumberOfFingerprintsPerVariantID(mainLicenseSQLMap);

		System.gc();

		long roughDBMem = Runtime.getRuntime().totalMemory() - memBeforeDBLoad;
		log.info("Memory used by license_db in RAM: {}", FileUtils.byteCountToDisplaySize(roughDBMem));

		/*
		 * create single Dao object shared amongst Scanners
		 */
		LicenseDao licenseDao = new LicenseDaoPostgresImpl(mainLicenseSQLMap);

		// Kept so the main thread can join every worker once all of them have been started.
		List<Thread> workerThreads = new ArrayList<Thread>();



		// Threads are numbered from 1, so names run worker_1 to worker_N. With a configured count
		// of 0 or less no worker is created, and the main thread goes straight on to stopping the
		// e-mail thread.
		for (int i = 1; i <= settings.getNumberOfThreads(); i++) {
			// each worker also gets its own SqlMap
			SqlSession resultsSQLMap = DBUtils.initResultsSQLMap(settings, "mybatis/mybatis-config.xml");

			// Each iteration builds new scanner instances, so scanner state is per thread. Only
			// licenseDao and the loaded maps are shared across threads.
			List<CharacterListener> vslScanners = null;
			VSLScanner vslScanner = null;
			VSLFamilyScanner vslFamilyScanner = null;

			// build coalescing scanner from interfaces:
			vslScanners = new ArrayList<CharacterListener>();

			vslScanner = new VSLScanner(licenseDao, settings);
			vslFamilyScanner = new VSLFamilyScanner(licenseDao);

			// The listeners are added in this order, VSLScanner then VSLFamilyScanner, and the
			// coalescing scanner receives them as one list.
			vslScanners.add(vslScanner);
			vslScanners.add(vslFamilyScanner);

			CoalescingFingerprintScanner fpScanner = null;

			// Combines the shared read-only license data with this thread's own listeners and the
			// common settings.
			fpScanner = new CoalescingFingerprintScanner(workingFingerprints, licensesByVariantID, variantsByVariantID, numberOfFingerprintsPerVariantID, vslScanners, settings);

			// The feeder and the worker use the same per-thread results session, so their database
			// work for this thread goes through one session.
			DBLimitlessFileContentFeeder ff = new DBLimitlessFileContentFeeder(resultsSQLMap, settings);

			// The worker gets the VSL scanners directly as well as inside fpScanner, so it can
			// reach their state after a scan.
			LScanDWorker worker = new LScanDWorker(resultsSQLMap, settings, fpScanner, ff, vslScanner, vslFamilyScanner, licensesByVariantID);

			Thread t = new Thread(worker);
			t.setName("worker_" + i);

			// Each thread starts as soon as it is built, so early workers may already be scanning
			// while later ones are still being set up.
			t.start();

			workerThreads.add(t);
		}

		// The e-mail thread starts only after every worker has been launched, and it keeps running
		// until the main thread clears its run flag.
		EmailWorker emailWorker = new EmailWorker(settings);
		Thread et = new Thread(emailWorker);
		et.setName("email_worker");

		et.start();

		log.info("Main thread {} will wait for worker threads to complete.", Thread.currentThread().getName());

		// Workers are joined one at a time in start order. An interrupted join is only logged, and
		// the loop moves to the next thread without waiting for that one.
		for (Thread t : workerThreads) {
			try {
				t.join();
			} catch (InterruptedException e) {
				log.error("Main thread {} had a problem joining worker thread {}: ", Thread.currentThread().getName(), t.getName());
				log.error("Exception is: ", e);
			}
		}

		log.info("Main thread {} thinks all worker threads have completed.", Thread.currentThread().getName());

		log.info("Main thread {} will ask (and wait for) the e-mail thread to stop.", Thread.currentThread().getName());

		// Clearing the public run field is the only stop signal sent. et.join then blocks until
		// EmailWorker's run method returns.
		emailWorker.run = false;
		try {
			et.join();
		} catch (InterruptedException e) {
			log.error("Main thread {} had a problem joining worker thread {}: ", Thread.currentThread().getName(), et.getName());
			log.error("Exception is: ", e);
		}

		// store stop time in the db
		recordStopTimeToDB(mainResultsSQLMap, settings);

		// Reached after the stop time has been committed, which only happens once every worker
		// join has returned.
		log.info("All worker threads stopped. Shutting down.");

	}

	/**
	 * An existing file throws a RuntimeException, which main turns into exit status 1. This keeps
	 * a second daemon from running with the same PID file name. The file holds the process id as
	 * one line of decimal text.
	 */
	private static void createPidFile(Settings settings) {
		File pidFile = new File(settings.getPidFileName());

		if (pidFile.exists()) {
			log.error("PID file {} already exists. Exiting.", settings.getPidFileName());
			throw new RuntimeException("Show Stopper: PID file " + settings.getPidFileName() + " already Exists.");
		}

		PrintWriter out = null;

		try {
			out = new PrintWriter(new FileWriter(pidFile));
			out.println("" + settings.getPid());

			out.close();
		} catch (IOException e) {
			log.error("Cannot write PID file: {}: ", settings.getPidFileName(), e);
			throw new RuntimeException("Cannot write PID file: " + settings.getPidFileName());
		}

		// deleteOnExit removes the file when the JVM exits normally. A process killed without
		// running shutdown handling leaves it behind, and the next start then refuses to run.
		settings.setPidFile(pidFile);
		pidFile.deleteOnExit();
	}

	/**
	 * give the results DB an accurate end time for the scan
	 */
	private static void recordStopTimeToDB(SqlSession sqlMapClient, Settings settings) {
		// commit(true) forces the commit. On any failure the insert is rolled back through
		// DBUtils.rollbackAndReThrow.
		try {
			sqlMapClient.insert("LicenseDB.recordStopTimeToVersionRunTable", settings);

			sqlMapClient.commit(true);

		} catch (Exception e) {
			log.error("This is not good: ", e);
			DBUtils.rollbackAndReThrow(e, sqlMapClient);
		}
	}
	
	/**
	 * Outcomes: an unknown version without -v throws, and an unknown run id without -n throws. A
	 * known run id whose stored settings differ also throws. Otherwise the method returns true if
	 * it inserted a version or a run, and false when both already existed and matched.
	 */
	private static boolean coordinateVersionRunInfoWithDB(SqlSession mainResultsSQLMap, Settings settings)
	{
		boolean dbUpdated = false;
		
		try {
			
			// The lookup is keyed by what Settings carries. A null result means this scanner
			// version is not yet recorded.
			Integer lscanVersion = (Integer)mainResultsSQLMap.selectOne("LicenseDB.selectLScanVersion", settings);
			if (lscanVersion == null)
			{
				if (!settings.isNewVersion())
				{
					log.error("This license scanner is a new version, but you did not use the -v command-line switch to tell the db that this was so. Stopping.");
					throw new RuntimeException("This license scanner is a new version, but you did not use the -v command-line switch to tell the db that this was so.");
				}
				
				mainResultsSQLMap.insert("LicenseDB.insertLScanVersion", settings);
				dbUpdated = true;
			}
			
			
			// now insert the version run id and its properties, if needed
			Settings settingsFromDB = (Settings)mainResultsSQLMap.selectOne("LicenseDB.selectVersionRun", settings);
			
			// A null result means the configured version_run_id is new. With -n the current
			// settings are stored under it.
			if (settingsFromDB == null)
			{
				if (!settings.isNewVersionRun())
				{
					log.error("version_run_id {} does not exist in the db. Use the -n command-line switch to explicitly store this new version_run_id (and its settings) in the db. Stopping.",
								settings.getVersionRunID());
					
					throw new RuntimeException("version_run_id " + settings.getVersionRunID() + 
												" does not exist in the db. Use the -n command-line switch to explicitly store this new version_run_id (and its settings) in the db.");
				}
				
				mainResultsSQLMap.insert("LicenseDB.insertVersionRun", settings);
				dbUpdated = true;
			}
			else
			{
				// An existing run id is only reused if the current settings pass
				// Settings.mostlyEquals against the stored ones. This ties each run id to one
				// configuration.
				if (!settings.mostlyEquals(settingsFromDB))
				{
					log.error("The settings for version_run_id {} do not match those in the db. Stopping.",
								settings.getVersionRunID());
					
					throw new RuntimeException("The settings for version_run_id " + settings.getVersionRunID() +
											"\n(" + settings + ")\n" +					
											"do not match those in the db:\n" +
											"(" + settingsFromDB + ").");
				}
			}
			
			// One commit covers both possible inserts, so a failure rolls back the version row and
			// the run row together.
			mainResultsSQLMap.commit(true);

		} catch (Exception e) {
			log.error("This is not good: ", e);
			DBUtils.rollbackAndReThrow(e, mainResultsSQLMap);
		}
		
		return dbUpdated;
	}
	
	/**
	 * Runs once per start, before any worker exists, so no live thread can be holding one of the
	 * rows it resets.
	 */
	private static void resetDownloadsToScanBeingScanned(SqlSession sqlMapClient, Settings settings)
	{
		log.info("Resetting downloads to scan 'being scanned' to 'not scanned'...");
		
		try {
			
			sqlMapClient.update("LicenseDB.resetDownloadsToScanBeingScanned", settings);
			sqlMapClient.commit(true);
		
		} catch (Exception e) {
			log.error("This is not good: ", e);
			DBUtils.rollbackAndReThrow(e, sqlMapClient);
		}
		
		log.info("...done!");
	}

	/**
	 * Old thread rows are deleted, then old process rows, then this process's details are
	 * inserted, all in one committed transaction. A failure leaves the tables as they were.
	 */
	private static void setUpDBProcsAndThreadsTablesForNewRun(SqlSession sqlMapClient, Settings settings) {
		try {
			sqlMapClient.update("LicenseDB.deleteOldThreads", settings);
			sqlMapClient.update("LicenseDB.deleteOldProcesses", settings);
			sqlMapClient.insert("LicenseDB.insertProcessDetails", settings);
			sqlMapClient.commit(true);

		} catch (Exception e) {
			log.error("This is not good: ", e);
			DBUtils.rollbackAndReThrow(e, sqlMapClient);
		}

	}

	/**
	 * The row handler fills a map keyed first by a Long and then by an Integer, with a list of
	 * fingerprints at the bottom. Every level is then wrapped as unmodifiable so all worker
	 * threads can read it concurrently without copying.
	 */
	public static Map<Long, Map<Integer, List<FingerprintBean>>> loadWorkingFingerprintsTable(SqlSession mainSqlMap) {
		Map<Long, Map<Integer, List<FingerprintBean>>> workingFingerprints = new HashMap<Long, Map<Integer, List<FingerprintBean>>>();

		WorkingFingerprintsRowHandler workingFPRowHandler = new WorkingFingerprintsRowHandler(workingFingerprints);

		try {
			mainSqlMap.select("LicenseDB.selectAllWorkingFingerprints", workingFPRowHandler);

			mainSqlMap.commit(true);

		} catch (Exception e) {
			log.error("This is not good: ", e);
			DBUtils.rollbackAndReThrow(e, mainSqlMap);
		}

		// The put calls only replace values under keys that already exist, so the maps being
		// iterated gain or lose no entries while the loops run.
		for (Map.Entry<Long, Map<Integer, List<FingerprintBean>>> e : workingFingerprints.entrySet()) {
			for (Map.Entry<Integer, List<FingerprintBean>> i : e.getValue().entrySet()) {
				List<FingerprintBean> readOnlyList = Collections.unmodifiableList(i.getValue());

				e.getValue().put(i.getKey(), readOnlyList);
			}

			Map<Integer, List<FingerprintBean>> readOnlyMap = Collections.unmodifiableMap(e.getValue());
			workingFingerprints.put(e.getKey(), readOnlyMap);
		}

		// All three levels are now read-only. Any attempt to change the shared data from a scanner
		// throws UnsupportedOperationException.
		return Collections.unmodifiableMap(workingFingerprints);
	}

	/**
	 * selectMap keys each returned variant by its licenseVariantID property. The result is wrapped
	 * read-only like the other shared tables.
	 */
	public static Map<Integer, LicenseVariantBean> loadVariantsByVariantID(SqlSession mainSqlMap) {
		Map<Integer, LicenseVariantBean> variantsByVariantID = null;

		try {
			variantsByVariantID = mainSqlMap.selectMap("LicenseDB.selectAllVariants", null, "licenseVariantID");

			mainSqlMap.commit(true);

		} catch (Exception e) {
			log.error("This is not good: ", e);
			DBUtils.rollbackAndReThrow(e, mainSqlMap);
		}

		return Collections.unmodifiableMap(variantsByVariantID);
	}

	/**
	 * The row handler builds its own map from the query rows, and only a read-only view of that
	 * map is handed out.
	 */
	public static Map<Integer, LicenseBean> loadLicensesByVariantID(SqlSession mainSqlMap) {
		LicenseByVariantIDRowHandler lbvrh = new LicenseByVariantIDRowHandler();

		try {
			mainSqlMap.select("LicenseDB.selectAllLicensesByVariantID", lbvrh);

			mainSqlMap.commit(true);

		} catch (Exception e) {
			log.error("This is not good: ", e);
			DBUtils.rollbackAndReThrow(e, mainSqlMap);
		}

		return Collections.unmodifiableMap(lbvrh.getLicensesByVariantID());
	}

	/**
	 * The handler writes each variant's fingerprint count into the given map. The result is passed
	 * to every CoalescingFingerprintScanner alongside the fingerprints themselves.
	 */
	public static Map<Integer, Integer> loadNumberOfFingerprintsPerVariantID(SqlSession mainSqlMap) {
		Map<Integer, Integer> numberOfFingerprintsPerVariantID = new HashMap<Integer, Integer>();

		NumberOfFingerprintsPerVariantIDRowHandler numberOfFingerprintsPerVariantIDRowHandler = new NumberOfFingerprintsPerVariantIDRowHandler(numberOfFingerprintsPerVariantID);

		try {
			mainSqlMap.select("LicenseDB.selectNumberOfWorkingFingerprintsPerVariantID", numberOfFingerprintsPerVariantIDRowHandler);

			mainSqlMap.commit(true);

		} catch (Exception e) {
			log.error("This is not good: ", e);
			DBUtils.rollbackAndReThrow(e, mainSqlMap);
		}

		return Collections.unmodifiableMap(numberOfFingerprintsPerVariantID);
	}
}
