/*
 * Starts the fingerprint daemon in one straight pass: main parses -h and -c, loads the properties
 * file with list delimiting off, copies each key or its default into an LScanFPDaemonSettings,
 * records the JVM pid, claims the pid lock file, opens one license session and hands control to
 * LScanFPDaemonWorker.run. There is no loop here; any repetition is left to the worker, which
 * receives the exit-after-one-pass setting.
 */
package com.garnorio.licensescanner;

import com.garnorio.licensescanner.beans.pojo.LScanFPDaemonSettings;
import com.garnorio.licensescanner.conf.LScanFPDaemonConf;
import com.garnorio.licensescanner.util.DBUtils;
import com.garnorio.licensescanner.worker.LScanFPDaemonWorker;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;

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

public class LScanFPDaemon {

	private static Logger log = LoggerFactory.getLogger(LScanFPDaemon.class);

	public static void main(String[] argv) {

		Options options = new Options();
		options.addOption("h", "help", false, "print help");
		options.addOption("c", "config", true, "lscand config file");

		CommandLineParser parser = new PosixParser();
		CommandLine cmd = null;

		try {
			cmd = parser.parse(options, argv);
		} catch (ParseException e) {
			e.printStackTrace(System.err);
			System.exit(1);
		}

		// Help prints before the config file is read, so -h needs no config.
		if (cmd.hasOption("h")) {
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp("FingerprintVariants", options);
			return;
		}

		// -c replaces the LScanFPDaemonConf default path.
		String confFileName = LScanFPDaemonConf.DEFAULT_DAEMON_CONFIG_FILE;
		if (cmd.hasOption("c")) {
			confFileName = cmd.getOptionValue("c");
		}

		log.info("lscand conf file: {}", confFileName);

		// A missing or unloadable config exits with status 1, so configProps is non-null from here
		// on.
		File confFile = new File(confFileName);
		PropertiesConfiguration configProps = null;
		if (confFile.exists()) {
			configProps = new PropertiesConfiguration();
			// Keeps comma-containing values as single strings rather than lists.
			configProps.setDelimiterParsingDisabled(true);
			configProps.setAutoSave(false);

			try {
				configProps.load(confFile);
			} catch (ConfigurationException e) {
				log.error("problem with config file: ", e);
				System.exit(1);
			}
		} else {
			log.error("Unrecoverable problem: lscand config file does not exist. Exiting.");
			System.exit(1);
		}

		LScanFPDaemonSettings settings = new LScanFPDaemonSettings();
		settings.setProcessName(configProps.getString("process-name", "lscanfpd"));
		log.info("process name: {}", settings.getProcessName());

		settings.setDbSchema(configProps.getString("db-schema", "lscan2"));
		log.info("db schema: {}", settings.getDbSchema());

		settings.setDbHost(configProps.getString("db-host", "dbhost.example"));
		log.info("db host: {}", settings.getDbHost());

		settings.setDbPort(configProps.getString("db-port", "5432"));
		log.info("db port: {}", settings.getDbPort());

		settings.setDbName(configProps.getString("db-name", "spider_db"));
		log.info("db name: {}", settings.getDbName());

		settings.setDbUsername(configProps.getString("db-username", "lscan_user"));
		log.info("db username: {}", settings.getDbUsername());

		settings.setDbPassword(configProps.getString("db-password", "CHANGE_ME"));
		log.info("db password: ********");

		settings.setPidFileName(configProps.getString("pid-file-name", LScanFPDaemonConf.DEFAULT_PID_FILE_NAME));
		log.info("pid/lock file: {}", settings.getPidFileName());

		settings.setExitAfterOnePass(configProps.getBoolean("exit-after-one-pass", LScanFPDaemonConf.EXIT_AFTER_ONE_PASS));
		log.info("exit after one pass? {}", settings.isExitAfterOnePass());

		// get the process ID (pid) of the running JVM
		String runTimeMXBeanName = ManagementFactory.getRuntimeMXBean().getName();
		// The part before '@' is taken as the pid, so '12345@host' gives 12345; a non-numeric part
		// makes parseInt throw out of main.
		String[] runTimeMXBeanNameParts = runTimeMXBeanName.split("@");
		String pidStr = runTimeMXBeanNameParts[0];

		settings.setPid(Integer.parseInt(pidStr));

		// The pid file is claimed before any database session opens, so a second instance exits
		// without touching the database.
		createPidFile(settings);

		SqlSession mainLicenseSQLMap = null;
		// This single session is handed to the worker and is not closed here.
		mainLicenseSQLMap = DBUtils.initLicenseSQLMap(settings, "mybatis/mybatis-config.xml");

		LScanFPDaemonWorker worker = new LScanFPDaemonWorker(settings, mainLicenseSQLMap);

		worker.run();

	}

	/**
	 * Unlike LScanD2.createPidFile, a conflict or write failure ends the JVM directly with status
	 * 1 rather than throwing. The existing-file check makes the file a single-instance lock, and
	 * deleteOnExit removes it on normal shutdown, including System.exit.
	 */
	private static void createPidFile(LScanFPDaemonSettings settings) {

		File pidFile = new File(settings.getPidFileName());
		if (pidFile.exists()) {
			log.error("PID file {} already exists. Exiting.", settings.getPidFileName());
			System.exit(1);
		}

		PrintWriter out = null;
		try {
			out = new PrintWriter(new FileWriter(pidFile));
			out.println("" + settings.getPid());
			out.close();
		} catch (IOException e) {
			log.error("Cannot write PID file: ", e);
			System.exit(1);
		}

		settings.setPidFile(pidFile);
		pidFile.deleteOnExit();
	}
}
