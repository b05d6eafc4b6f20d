package com.garnorio.licensescanner.conf;

/**
 * Defaults for the fingerprint daemon. When the class loads, the static block at the bottom exits
 * the JVM if LSCAN_HOME is unset or empty.
 */
public class LScanFPDaemonConf {

	/**
	 * The path constants below are built from this value before the check in the static block
	 * runs.
	 */
	public static final String LSCAN_HOME = System.getenv("LSCAN_HOME");
	
	
	// TODO Call from property file
	public static final int VERSION_NUMBER = 1;

	// TODO Call from property file
	/**
	 * Description associated with the lscan fingerprint daemon version
	 */
	public static final String VERSION_DESCRIPTION = "Manni License Fingerprinter Daemon Version "
			+ VERSION_NUMBER + ", now with extra hot sauce!";

	public static final boolean USE_MIME_MAGIC = true;
	
	/**
	 * This is the log4j configuration file used by lscanfpd.
	 */
	public static final String DEFAULT_LOG4J_CONFIG_FILE = LSCAN_HOME
			+ "/conf/log4j/lscan_fpd_log_file.properties";

	/**
	 * This is the default daemon configuration file, located in the $LSCAN_HOME/conf/daemons/ directory.
	 */
	public static final String DEFAULT_DAEMON_CONFIG_FILE = LSCAN_HOME
			+ "/conf/daemons/lscan_fpd_conf.properties";

	/**
	 * This file is used to house the SQL mappings to the Java data classes. To add a new mapping between a database table and a java
	 * class, a new entry needs to be added to this mybatis-config.xml file
	 */
	public static final String SQL_MAP_CONFIG_FILE = "mybatis/mybatis-config.xml";

	/**
	 * Points to the same resource as SQL_MAP_CONFIG_FILE, so the two must be kept in step.
	 */
	public static final String DEAMON_SQL_MAP_CONFIG_FILE = "mybatis/mybatis-config.xml";

	public static final String DEFAULT_DB_HOST = "dbhost.example";
	public static final String DEFAULT_DB_PORT = "5432";
	public static final String DEFAULT_DB_NAME = "spider_db";
	public static final String DEFAULT_DB_USERNAME = "lscan_user";
	public static final String DEFAULT_DB_PASSWORD = "CHANGE_ME";
	public static final String DEFAULT_DB_SCHEMA = "lscan2";

	public static final String DEFAULT_PROCESS_NAME = "lscanfpd";

	public static final String DEFAULT_PID_FILE_NAME = LSCAN_HOME
			+ "/var/lscanfpd.lock";
	
	/**
	 * Not final, so code can change it at runtime.
	 */
	public static boolean	EXIT_AFTER_ONE_PASS	= false; 

	static {
		// Static initializers run in textual order, so the paths above may already hold "null..."
		// by this point. Exiting here stops anything from ever reading them. System.exit(1) ends
		// the whole JVM during class loading, not just the caller.
		if (LSCAN_HOME == null || "".equals(LSCAN_HOME)) {
			System.err.println();
			System.err.println("Environmental variable LSCAN_HOME not set. Aborting.");
			System.err.println();
			// Prints the stack trace showing which code first loaded this class.
			Thread.dumpStack();
			System.exit(1);
		}
	}
}
