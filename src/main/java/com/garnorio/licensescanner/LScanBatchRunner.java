/*
 * Starts a batch scanning worker from a properties config file. main resolves the local host name,
 * parses the help and config options, loads the properties file and copies each key, or its
 * default, into a Settings object, validating the process name and the two scoring weights as it
 * goes. It then records its own pid, registers a shutdown hook that receives the same Settings,
 * and hands control to a BatchRunner. Any exception from the run is passed to
 * Utils.handleExceptionBeforeDying, and the process then exits with status 1.
 */
package com.garnorio.licensescanner;

import com.garnorio.licensescanner.batchrunner.BatchRunner;
import com.garnorio.licensescanner.conf.Conf;
import com.garnorio.licensescanner.conf.Settings;
import com.garnorio.licensescanner.shutdownhook.ShutDownHook;
import com.garnorio.licensescanner.util.Utils;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LScanBatchRunner {

    private static Logger log = LoggerFactory.getLogger(LScanBatchRunner.class);

    public static void main(String[] argv) {

	String hostname = null;
	try {
	    // The host name is resolved before anything else, so a host whose name cannot be looked up
	    // aborts even a help request.
	    hostname = InetAddress.getLocalHost().getHostName();
	} catch (UnknownHostException e2) {
	    throw new RuntimeException("Could not determine hostname. ABORTING.");
	}

	// command line options
	Options options = new Options();
	// @formatter:off
	options.addOption("h", "help", false, "print help");
	options.addOption("c", "config", true, "lscand config file");
	// @formatter:on

	// parse command line options
	CommandLineParser parser = new PosixParser();
	CommandLine cmd = null;
	try {
	    // parse the command line arguments
	    cmd = parser.parse(options, argv);
	} catch (ParseException e) {
	    // Unlike the dump tools, a bad command line here raises a RuntimeException instead of
	    // calling System.exit.
	    throw new RuntimeException("problem parsing command-line options", e);
	}

	// if this was "help" command, print the usage
	if (cmd.hasOption("h")) {
	    HelpFormatter formatter = new HelpFormatter();
	    formatter.printHelp("ScanForFingerprints", options);
	    return;
	}

	// Without -c the path falls back to Conf.DEFAULT_DAEMON_CONFIG_FILE; a relative path is
	// resolved against the working directory.
	String confFileName = cmd.getOptionValue("c", Conf.DEFAULT_DAEMON_CONFIG_FILE);
	log.info("lscand conf file: {}", confFileName);
	File confFile = new File(confFileName);

	PropertiesConfiguration configProps = null;
	if (confFile.exists()) {

	    // load config properties from property file
	    configProps = new PropertiesConfiguration();
	    // Commons Configuration splits values on the list delimiter by default; disabling that
	    // keeps values that contain commas, such as passwords, as single strings.
	    configProps.setDelimiterParsingDisabled(true);
	    // Auto-save is turned off so that no setter call ever writes back to the config file.
	    configProps.setAutoSave(false);

	    try {
		configProps.load(confFile);
	    } catch (ConfigurationException e) {
		throw new RuntimeException("problem with config file: " + confFileName, e);
	    }

	    Settings settings = new Settings();

	    settings.setLocalHostName(hostname);

	    settings.setProgramName(configProps.getString("program-name", "batch lscand"));

	    settings.setProcessName(configProps.getString("process-name", "lscand"));
	    // The process name must be set explicitly in the file; leaving it as the default "lscand"
	    // stops startup with an exception.
	    if (settings.getProcessName().equals("lscand")) {
		throw new RuntimeException(
			"Process name cannot be default; must be set"
				+ " to something that does not collide with other workers.");
	    }

	    // Defaults to 4 threads when the key is absent; a non-integer value makes getInt throw
	    // before any work starts.
	    settings.setNumberOfThreads(configProps.getInt("number-of-threads", 4));

	    settings.setLicenseDBSchema(configProps.getString("license-db-schema", "lscan2"));

	    settings.setLicenseDBHost(configProps.getString("license-db-host", "localhost"));
	    settings.setLicenseDBPort(configProps.getString("license-db-port", "5432"));
	    settings.setLicenseDBName(configProps.getString("license-db-name", "spider_db_lscan"));
	    settings.setLicenseDBUsername(configProps.getString("license-db-username", "lscan_user"));
	    settings.setLicenseDBPassword(configProps.getString("license-db-password", "YOUR_LICENSE_DB_PASSWORD"));

	    settings.setSourcesDBSchema(configProps.getString("sources-db-schema", "public"));
	    settings.setSourcesDBHost(configProps.getString("sources-db-host", "localhost"));
	    settings.setSourcesDBPort(configProps.getString("sources-db-port", "5432"));
	    settings.setSourcesDBName(configProps.getString("sources-db-name", "spider_db_lscan"));
	    settings.setSourcesDBUsername(configProps.getString("sources-db-username", "scan_admin"));
	    settings.setSourcesDBPassword(configProps.getString("sources-db-password", ""));

	    // Job DB keys default to whatever a new Settings already holds, whereas the license,
	    // sources and results groups use the literal defaults written here.
	    settings.setJobDBSchema(configProps.getString("job-db-schema", settings.getJobDBSchema()));
	    settings.setJobDBHost(configProps.getString("job-db-host", settings.getJobDBHost()));
	    settings.setJobDBPort(configProps.getString("job-db-port", settings.getJobDBPort()));
	    settings.setJobDBName(configProps.getString("job-db-name", settings.getJobDBName()));
	    settings.setJobDBUsername(configProps.getString("job-db-username", settings.getJobDBUsername()));
	    settings.setJobDBPassword(configProps.getString("job-db-password", settings.getJobDBPassword()));

	    settings.setResultsDBSchema(configProps.getString("results-db-schema", "public"));
	    settings.setResultsDBHost(configProps.getString("results-db-host", "localhost"));
	    settings.setResultsDBPort(configProps.getString("results-db-port", "5432"));
	    settings.setResultsDBName(configProps.getString("results-db-name",
		    "lscan_batch_results"));
	    settings.setResultsDBUsername(configProps.getString("results-db-username", "scan_admin"));
	    settings.setResultsDBPassword(configProps.getString("results-db-password", ""));

	    // max file size
	    String maxFileSizeStr = configProps.getString("max-file-size", Long.toString(512 * 1000));
	    settings.setMaxFileSize(Utils.humanReadableSizeToInt(maxFileSizeStr));

	    // Only scores in the suppress range are kept; below defaults to 50 and above defaults to
	    // Double.MAX_VALUE, which puts no practical upper cap on scores.
	    settings.setSuppressBelow(configProps.getDouble("suppress-below", 50));
	    settings.setSuppressAbove(configProps.getDouble("suppress-above", Double.MAX_VALUE));

	    settings.setFpsForVariantWeight(configProps.getDouble("fps-for-variant-weight", 80));
	    settings.setLargestBucketSizeWeight(configProps.getDouble("largest-bucket-size-weight", 20));
	    // The two weights are compared exactly as doubles: the defaults 80 + 20 pass, while for
	    // example 70 + 20 = 90 stops startup.
	    if (settings.getFpsForVariantWeight() + settings.getLargestBucketSizeWeight()
		    != 100) {
		throw new RuntimeException(
			"fps-for-variant-weight + largest-bucket-size-weight != 100.");
	    }

	    settings.setExitWhenNoMoreDownloadsToScan(configProps.getBoolean(
		    "exit-when-no-more-downloads-to-scan", false));

	    settings.setThresholdPriority(configProps.getInt("threshold-priority", 0));

	    // A missing version-run-id is stored as -1.
	    settings.setVersionRunID(configProps.getInt("version-run-id", -1));

	    settings.setRescanFailedScans(configProps.getBoolean("rescan-failed-scans", true));

	    settings.setScanGroupID(configProps.getInt("scan-group-id", 0));

	    settings.setPidFileName(configProps.getString("pid-file-name", Conf.DEFAULT_PID_FILE_NAME));

	    settings.setRecordResultsToDB(configProps.getBoolean("record-results-to-db", true));
	    
	    settings.setDeltaWiggleRoom(configProps.getInt("delta-wiggle-room", 700));

	    settings.setDashboardable(configProps.getBoolean("dashboardable", false));

        // Both of these flags are read only from the config file and cannot be set on the command
        // line.
        settings.setOverrideFPResultsWithVSLResults(
            configProps.getBoolean("override-fp-results-with-vsl-results", false));

        settings.setExpandMultiLicenseFinds(
            configProps.getBoolean("expand-multi-license-finds", true));

	    // The MyBatis config resource used by the daemon can be overridden here; it defaults to
	    // the same path the dump tools use.
	    settings.setDaemonSqlMapConfigFile(configProps.getString("daemon-sql-map-config-file",
		    "mybatis/mybatis-config.xml"));
	    
	    // batch-size is read as a long and defaults to 100.
	    settings.setBatchSize(configProps.getLong("batch-size", 100));

	    // get pid of myself
	    settings.setPid(Integer.parseInt(Utils.getPIDString()));

	    // show settings
	    log.info("Settings: {}", settings);

	    // startup shutdown hook
	    Runtime.getRuntime().addShutdownHook(new Thread(new ShutDownHook(settings)));

	    // The pid is recorded and the shutdown hook is registered before start runs, so the hook
	    // already has the complete Settings. Because the JVM runs shutdown hooks on System.exit,
	    // it also runs after the exit(1) in the catch below.
	    try {
		start(cmd, settings);
	    } catch (Exception e) {
		Utils.handleExceptionBeforeDying(settings, e, log);
		System.exit(1);
	    }

	} else {
	    // A config file is mandatory; no built-in settings are used when the file does not exist.
	    throw new RuntimeException("Unrecoverable problem: lscand config file does not"
		    + " exist. Exiting.");
	}
    }

    /**
     * Runs the BatchRunner on the calling thread, so main returns only after run() finishes or
     * throws.
     */
    private static void start(CommandLine cmd, Settings settings) {
	BatchRunner batchRunner = new BatchRunner(settings);
	batchRunner.run();
    }

}
