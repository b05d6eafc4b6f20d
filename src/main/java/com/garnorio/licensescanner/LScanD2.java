/*
 * Starts the license-scanning daemon: main resolves the local hostname, parses command-line flags,
 * loads a properties file with list delimiting turned off, and copies each key or its default into
 * one Settings object that every later step reads. start then records the JVM pid, claims a pid
 * lock file unless a version registration was asked for, mails a startup notice and loops. Each
 * pass opens fresh license and results sessions, fixes the md5sum_id hi water mark, sends at most
 * one progress mail per calendar day, runs an LScanD2Worker and sleeps; in one-off mode it returns
 * after the first pass.
 */
package com.garnorio.licensescanner;

import com.garnorio.licensescanner.conf.Conf;
import com.garnorio.licensescanner.conf.Settings;
import com.garnorio.licensescanner.email.EmailWorker;
import com.garnorio.licensescanner.util.DBUtils;
import com.garnorio.licensescanner.util.Utils;
import com.garnorio.licensescanner.worker.LScanD2Worker;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Calendar;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.ibatis.session.SqlSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LScanD2 {

	private static Logger log = LoggerFactory.getLogger(LScanD2.class);

	/**
	 * Pause between daemon passes, handed to the worker's sleep after each pass that completes.
	 */
	private static long ITERATION_SLEEP_INTERVAL_MS = 1000; // milliseconds

	public static void main(String args[]) {

		String hostname = null;

		long limit = -1;

		// The hostname is resolved before anything else, so a lookup failure exits with status 1
		// even when only -h was asked for; the name later appears in every mail subject.
		try {
			hostname = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			System.err.println("Could not determine hostname. ABORTING.");
			e.printStackTrace(System.err);
			System.exit(1);
		}

		Options options = new Options();
		options.addOption("h", "help", false, "print help");
		options.addOption("c", "config", true, "lscand config file");
		options.addOption("p", "preview", false, "preview mode (no commits");
		options.addOption("v", "new-version", false, "register a new version of the license scanner with the db");
		options.addOption("n", "new-version-run-id", false, "register a new version run, and its configuration, with the db");
		options.addOption("o", "one-off-run", false, "specify that this should be a one-off run (i.e. not daemon mode)");
		options.addOption("w", "hi-water-mark", true, "the highwater mark to use when determining what needs to be processed)");

		CommandLineParser parser = new PosixParser();

		CommandLine cmd = null;
		try {
			cmd = parser.parse(options, args);
		} catch (ParseException e) {
			log.error("problem parsing command-line options: ", e);
			System.exit(1);
		}

		// Help prints and returns before any config file is read, so -h works with no config
		// present.
		if (cmd.hasOption("h")) {
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp("ScanForFingerprints", options);
			return;
		}

		String confFileName = cmd.getOptionValue("c", Conf.DEFAULT_DAEMON_CONFIG_FILE);
		log.info("lscand conf file: {}", confFileName);

		// A missing or unloadable config file is fatal, so from here on configProps is never null,
		// which all the getString calls below rely on.
		File confFile = new File(confFileName);
		PropertiesConfiguration configProps = null;
		if (confFile.exists()) {
			configProps = new PropertiesConfiguration();
			// With delimiter parsing off, a value such as mail-tos=a,b stays one string instead of
			// becoming a list, so the split below sees every address.
			configProps.setDelimiterParsingDisabled(true);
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

		// -v alone is refused: registering a new version also requires -n, so a run with -v always
		// has both flags set in settings.
		if (cmd.hasOption("v")) {
			if (!cmd.hasOption("n")) {
				log.error("Sorry. To set up a new version, you are also required"
						+ " to set up a new version_run_id. Please use the -n option"
						+ " to also specify registering a new version_run_id.");
				System.exit(1);
			}

			settings.setNewVersion(true);
		}

		if (cmd.hasOption("n")) {
			settings.setNewVersionRun(true);
		}

		if (cmd.hasOption("p")) {
			log.info("Preview mode specified -- not recording scan results.");
			settings.setPreview(true);
		}

		if (cmd.hasOption("w")) {
			// The value must be a decimal long; a non-numeric value throws NumberFormatException
			// out of main before start runs. determineHiWaterMark uses it instead of querying
			// whenever it is not -1.
			Long hiWaterMark = new Long(cmd.getOptionValue("w"));
			log.info("Highwater mark, {}, to use specified", hiWaterMark.toString());
			settings.setOverriddenHiwaterMark(hiWaterMark);
		}

		if (cmd.hasOption("o")) {
			log.info("One-off run option specified. Not running in daemon mode.");
			settings.setOneOffRun(true);
		}

		settings.setLocalHostName(hostname);

		String mailTosStr = configProps.getString("mail-tos");
		String[] mailTosArr = null;

		// Entries are split on commas only, so 'a, b' yields 'a' and ' b' with the space kept;
		// with no mail-tos key the Conf default list is used.
		if (mailTosStr != null) {
			mailTosArr = mailTosStr.split(",");
		} else {
			mailTosArr = Conf.DEFAULT_MAIL_TOS;
		}

		settings.setMailTos(mailTosArr);
		log.info("mail-to's: {}", (Object[]) settings.getMailTos());

		settings.setProcessName(configProps.getString("process-name", "lscand"));
		log.info("process name: {}", settings.getProcessName());

		settings.setNumberOfThreads(configProps.getInt("number-of-threads", 4));
		log.info("number of threads: {}", settings.getNumberOfThreads());

		settings.setLicenseDBSchema(configProps.getString("license-db-schema", "lscan2"));
		log.info("license db schema (for lic. IDs, etc.): {}", settings.getLicenseDBSchema());

		settings.setLicenseDBSchemaCurrent(configProps.getString("license-db-schema-current", "lscan2"));
		log.info("license db schema current: {}", settings.getLicenseDBSchemaCurrent());

		settings.setLicenseDBHost(configProps.getString("license-db-host", "localhost"));
		log.info("license db host: {}", settings.getLicenseDBHost());

		settings.setLicenseDBPort(configProps.getString("license-db-port", "5432"));
		log.info("license db port: {}", settings.getLicenseDBPort());

		settings.setLicenseDBName(configProps.getString("license-db-name", "spider_db_lscan"));
		log.info("license db name: {}", settings.getLicenseDBName());

		settings.setLicenseDBUsername(configProps.getString("license-db-username", "lscan_user"));
		log.info("license db username: {}", settings.getLicenseDBUsername());

		settings.setLicenseDBPassword(configProps.getString("license-db-password", "CHANGE_ME"));
		// The password goes into settings but only asterisks reach the log.
		log.info("license db password: ********");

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
		log.info("results db password: ********");

		// The default is given as a string so configured and default values go through the same
		// size-parsing call.
		String maxFileSizeStr = configProps.getString("max-file-size", Long.toString(512000L));

		settings.setMaxFileSize(Utils.humanReadableSizeToInt(maxFileSizeStr));
		log.info("ignoring files larger than {}", settings.getMaxFileSize());

		settings.setSuppressBelow(configProps.getDouble("suppress-below", 50.0));
		log.info("suppressing matches below {}%", settings.getSuppressBelow());

		// With the default Double.MAX_VALUE, no finite percentage exceeds the upper limit.
		settings.setSuppressAbove(configProps.getDouble("suppress-above", Double.MAX_VALUE));
		log.info("suppressing matches above {}%", settings.getSuppressAbove());

		settings.setFpsForVariantWeight(configProps.getDouble("fps-for-variant-weight", 80.0));
		log.info("weighting ratio of fps found in scanned document for each variant, "
				+ "compared to maxumim number of fps that could have been found for that "
				+ "same variant: {}% of match strength", settings.getFpsForVariantWeight());

		settings.setLargestBucketSizeWeight(configProps.getDouble("largest-bucket-size-weight", 20.0));
		log.info("weighting ratio of fps found in a region of the scanned document for this variant "
				+ "compared to the count of fps from the variant in this region that had "
				+ "the largest number of matches: {}% of match strength", settings.getLargestBucketSizeWeight());

		// The two weights divide match strength between them and must sum to exactly 100: the
		// defaults 80 + 20 pass, while 70 + 20 exits with status 1 before any database work.
		if (settings.getFpsForVariantWeight() + settings.getLargestBucketSizeWeight() != 100.) {
			log.error("fps-for-variant-weight + largest-bucket-size-weight != 100; quitting.");
			System.exit(1);
		}

		settings.setExitWhenNoMoreDownloadsToScan(configProps.getBoolean("exit-when-no-more-downloads-to-scan", false));
		log.info("exit when no more downloads to scan? {}", settings.isExitWhenNoMoreDownloadsToScan());

		settings.setThresholdPriority(configProps.getInt("threshold-priority", 0));
		log.info("only scanning downloads above priority {}", settings.getThresholdPriority());

		settings.setVersionRunID(configProps.getInt("version-run-id", -1));
		log.info("using version run id {}", settings.getVersionRunID());

		settings.setRescanFailedScans(configProps.getBoolean("rescan-failed-scans", true));
		log.info("rescan failed scans? {}", settings.isRescanFailedScans());

		settings.setScanGroupID(configProps.getInt("scan-group-id", 0));
		log.info("using scan group id {}", settings.getScanGroupID());

		settings.setPidFileName(configProps.getString("pid-file-name", Conf.DEFAULT_PID_FILE_NAME_LSCAND2));
		log.info("pid/lock file: {}", settings.getPidFileName());

		settings.setRecordResultsToDB(configProps.getBoolean("record-results-to-db", true));
		log.info("record results to db? {}", settings.isRecordResultsToDB());

		settings.setDeltaWiggleRoom(configProps.getInt("delta-wiggle-room", 700));
		log.info("delta wiggle room: {}", settings.getDeltaWiggleRoom());

		settings.setDashboardable(configProps.getBoolean("dashboardable", false));
		log.info("result set small enough to be used by Alex's dashboard tools? {}", settings.isDashboardable());

		settings.setOverrideFPResultsWithVSLResults(configProps.getBoolean("override-fp-results-with-vsl-results",
				false));
		log.info("override FP scan results with VSL scan results in same region of file? {}",
				settings.isOverrideFPResultsWithVSLResults());

		settings.setExpandMultiLicenseFinds(configProps.getBoolean("expand-multi-license-finds",
				true));
		log.info("expand multi-license finds into individual ids? {}", settings.isExpandMultiLicenseFinds());

		settings.setDaemonSqlMapConfigFile(configProps.getString("daemon-sql-map-config-file",
				"mybatis/mybatis-config.xml"));
		log.info("daemon sqlMap config file: {}", settings.getDaemonSqlMapConfigFile());

		settings.setLimit(configProps.getLong("limit", 10000L));
		log.info("Maximum number of entries that will be processed: {}", settings.getLimit());

		// Any exception from start, including a pid-file conflict, goes to
		// Utils.handleExceptionBeforeDying with the settings built above, then the process exits
		// with status 1.
		try {
			start(cmd, settings);
		} catch (Exception e) {
			Utils.handleExceptionBeforeDying(settings, e, log);
			System.exit(1);
		}
	}

	/**
	 * Runs the daemon once configuration is complete: the pid and pid file are set up once, then
	 * each pass of the endless loop uses its own pair of sessions, closed in finally, while
	 * settings carries counters and the hi water mark between passes. Returns normally only in
	 * one-off mode.
	 */
	private static void start(CommandLine cmd, Settings settings) {

		// get the process ID (pid) of the running JVM
		String runTimeMXBeanName = ManagementFactory.getRuntimeMXBean().getName();
		// The runtime name usually has the form pid@host, so '12345@scanbox' gives 12345; a
		// non-numeric first part makes parseInt throw out to main.
		String[] runTimeMXBeanNameParts = runTimeMXBeanName.split("@");
		String pidStr = runTimeMXBeanNameParts[0];
		// Null until the first progress mail, which forces a report on the first pass.
		Calendar lastMidnightEmail = null;

		settings.setPid(Integer.parseInt(pidStr));

		// Registration runs (-v or -n) skip the pid file, so they are not blocked by a daemon that
		// already holds the lock file.
		if (!cmd.hasOption("v") && !cmd.hasOption("n")) {
			createPidFile(settings);
		}

		log.info("Beginning run for version_run_id: {}", settings.getVersionRunID());

		// A startup notice goes out once, before the first pass, with the settings' configuration
		// summary as its body.
		EmailWorker.sendEmail(settings, settings.getProgramName() + "/" + settings.getProcessName() + " on "
				+ settings.getLocalHostName() + " starting up",
				"LScanD2 daemon starting up.\n\n" + settings.getConfigInfoStr());

		while (true) {

			long loopStartTime = -1;
			long loopEndTime = -1;
			long totalLoopTime = 1;

			SqlSession licenseSQLMap = null;
			SqlSession resultsSQLMap = null;

			loopStartTime = System.currentTimeMillis();
			settings.setIterStartTime(loopStartTime);

			try {
				licenseSQLMap = DBUtils.initLicenseSQLMap(settings, "mybatis/mybatis-config.xml");
				resultsSQLMap = DBUtils.initResultsSQLMap(settings, "mybatis/mybatis-config.xml");

				// Recomputed every pass, so each worker runs against the hi water mark in force at
				// the start of its pass.
				determineHiWaterMark(settings, licenseSQLMap, resultsSQLMap);

				// send a progress report once per day
				Calendar currDateTime = Calendar.getInstance();

				// Reports when none was sent yet, when today's day of year is later than the last
				// one, or when the year has advanced; the year test covers the wrap from day 365
				// to day 1, where the day test alone would fail.
				if (lastMidnightEmail == null
						|| lastMidnightEmail.get(Calendar.DAY_OF_YEAR) < currDateTime.get(Calendar.DAY_OF_YEAR)
						|| lastMidnightEmail.get(Calendar.YEAR) < currDateTime.get(Calendar.YEAR)) {

					long numItemsToProcess = -1;

					// The count comes back as a Long; the rollback ends the transaction opened by
					// this select without committing, so none stays open while the worker runs.
					numItemsToProcess = (Long) licenseSQLMap.selectOne("selectUnscannedItemsCount", settings);
					licenseSQLMap.rollback();

					String msg = "** LScanD2 daemon progress **"
							+ "\n\n"
							+ "Number of items left to process: "
							+ numItemsToProcess
							+ "\n"
							+ "Low water mark for last iteration: "
							+ settings.getMd5sumIDLowWaterMarkLastIteration()
							+ "\n"
							+ "Total number of md5sum's processed since last email: "
							+ settings.getNumMd5sumsProcessedSinceLastEmail()
							+ "\n"
							+ "Total number of md5sum's processed since daemon start: "
							+ settings.getNumMd5sumsProcessedInWholeRun()
							+ "\n";

					log.info("Sending nightly email");
					EmailWorker.sendEmail(settings, settings.getProgramName()
							+ "/"
							+ settings.getProcessName()
							+ " on "
							+ settings.getLocalHostName()
							+ " progress report", msg);

					lastMidnightEmail = currDateTime;
					// Resetting after the send makes the per-mail counter cover only the span up
					// to the next report; the whole-run counter is left untouched.
					settings.setNumMd5sumsProcessedSinceLastEmail(0);
				}

				// A new worker each pass, bound to this pass's sessions and the shared settings.
				LScanD2Worker worker = new LScanD2Worker(licenseSQLMap, resultsSQLMap, settings);

				worker.execute();

				log.info("*** Done ***");

				loopEndTime = System.currentTimeMillis();
				totalLoopTime = loopEndTime - loopStartTime;
				// Integer division: a 2500 ms pass logs as 2 s.
				log.info("Total iteration time: {} s", (totalLoopTime / 1000));

				// The return still runs finally, so both sessions are closed before start exits.
				if (settings.isOneOffRun()) {
					log.info("One-off mode specified. Exiting daemon loop.");
					return;
				}

				long sleepDuration = ITERATION_SLEEP_INTERVAL_MS;

				worker.sleepForMilliseconds(sleepDuration);

			} catch (Exception e) {
				log.error("This is not good: ", e);
				// The failure is passed with the results session to DBUtils.rollbackAndReThrow;
				// the finally block closes both sessions either way.
				DBUtils.rollbackAndReThrow(e, resultsSQLMap);
			} finally {
				licenseSQLMap.close();
				resultsSQLMap.close();
			}
		}
	}

	/**
	 * Sets settings' md5sum_id hi water mark for this pass: the -w override when it is anything
	 * but -1, otherwise the value returned by the selectMd5sumIDHiWaterMarkForVersion query for
	 * the current settings.
	 */
	private static void determineHiWaterMark(Settings settings, SqlSession licenseSQLMap, SqlSession resultsSQLMap) {

		if (settings.getOverriddenHiwaterMark() == -1) {
			Long maxMd5SumID = null;
			try {
				maxMd5SumID = (Long) licenseSQLMap.selectOne("selectMd5sumIDHiWaterMarkForVersion", settings);
				// Ends the query's transaction without committing.
				licenseSQLMap.rollback();
			} catch (Exception e) {
				log.error("This is not good: ", e);
				DBUtils.rollbackAndReThrow(e, resultsSQLMap);
			}

			settings.setMd5SumIDHiWaterMark(maxMd5SumID);

			log.info("Using spider_db-obtained md5sum_id hi water mark: {}", settings.getMd5SumIDHiWaterMark());
		} else {
			settings.setMd5SumIDHiWaterMark(settings.getOverriddenHiwaterMark());

			log.info("Using user-supplied md5sum_id hi water mark: {}", settings.getOverriddenHiwaterMark());
		}
	}

	/**
	 * Counts whole-day steps from startDate until it is no longer before endDate, working on a
	 * clone so startDate is untouched; Monday 10:00 to Wednesday 09:00 gives 2, and an end at or
	 * before the start gives 0.
	 */
	private static long daysBetween(Calendar startDate, Calendar endDate) {
		Calendar date = (Calendar) startDate.clone();
		long daysBetween = 0;
		while (date.before(endDate)) {
			date.add(Calendar.DAY_OF_MONTH, 1);
			daysBetween++;
		}
		return daysBetween;
	}

	/**
	 * The file acts as a single-instance lock: an existing file throws instead of being
	 * overwritten, and main then exits. The pid is written as one line and deleteOnExit removes
	 * the file at normal JVM shutdown, so a file left by a process that did not shut down normally
	 * blocks the next start until removed.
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

		settings.setPidFile(pidFile);
		pidFile.deleteOnExit();
	}
}
