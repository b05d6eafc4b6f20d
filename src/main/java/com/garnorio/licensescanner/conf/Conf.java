package com.garnorio.licensescanner.conf;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * This class contains the default configuration values for the license scanner infrastructure. Values given in the configuration files
 * found in the $LSCAN_HOME/conf/daemons folder over-ride the default values stored in this file.
 * 
 */
public class Conf implements Serializable {

	private static final long	serialVersionUID	= 2731392612889905219L;

	/**
	 * Environment variable LSCAN_HOME
	 */
	public static final String	LSCAN_HOME									= System.getenv("LSCAN_HOME");
	/**
	 * This list is public and mutable, so any caller can change which index names trigger a retry
	 * for the whole process.
	 */
	public static List<String>	retryRecordResultsIndexes						= new ArrayList<String>();

	// Index names for which recording results is retried
	static {
		// These names are matched against index names to decide whether recording results is
		// retried, so each must exactly equal the database index name.
		retryRecordResultsIndexes.add("aslpm_many_vsls_per_md5sum_and_version_run_idx");
		retryRecordResultsIndexes.add("aslpm_many_vsl_fams_per_md5sum_and_vr_idx");
		retryRecordResultsIndexes.add("archive_scanned_licenses_per_md5sum_pkey");
	}

	/**
	 * Version number of lscan
	 */
	public static final int		VERSION_NUMBER								= 21;
	/**
	 * Minor version number of lscan
	 */
	public static final int		MINOR_VERSION_NUMBER						= 9;
	/**
	 * Description associated with this lscan version
	 */
	public static final String	VERSION_DESCRIPTION							= "Manni License Scanner Version " + VERSION_NUMBER
																						+ ", now scans more than state 905, and does so faster";

	/**
	 * Default for whether MIME detection is used. Files in the daemon config folder can override
	 * it.
	 */
	public static final boolean	USE_MIME_MAGIC								= true;

	/**
	 * Default for the license index delta. The override rule in the class comment applies.
	 */
	public static final int		LIC_IDX_DELTA								= 4;

	/**
	 * If no files are to be scanned, should scanning exit, or continue to sleep and poll the database for files
	 */
	public static final boolean	EXIT_WHEN_NO_MORE_DOWNLOADS_TO_SCAN			= false;

	/**
	 * Value representing the default value of k for the k-stride regions.
	 */
	public static final int		DEFAULT_K									= 32;

	/**
	 * This is the maximum size of data in bytes to scan.
	 */
	public static final long	MAX_SCAN_FILE_SIZE							= 512000;

	/**
	 * This is the default log4j configuration file.
	 */
	public static final String	DEFAULT_LOG4J_CONFIG_FILE					= LSCAN_HOME + "/conf/log4j/log_file.properties";

	/**
	 * Built from LSCAN_HOME when the class loads. If the variable is unset, the concatenation
	 * gives a path starting with "null". This class has no guard against that.
	 */
	public static final String	DEFAULT_CONSOLE_LOG4J_CONFIG_FILE			= LSCAN_HOME + "/conf/log4j/one-time-scan-console.properties";

	public static final String	DEFAULT_SCAN_PLUGIN_LOG4J_CONFIG_FILE		= LSCAN_HOME + "/conf/log4j/scan-plugin.properties";

	/**
	 * This is the default daemon configuration file, located in the $LSCAN_HOME/conf/daemons directory.
	 */
	public static final String	DEFAULT_DAEMON_CONFIG_FILE					= LSCAN_HOME + "/conf/daemons/conf.254.d2.properties";

	/**
	 * This file is used to house the SQL mappings to the Java data classes. To add a new mapping between a database table and a java class, a new
	 * entry needs to be added to this mybatis-config.xml file
	 */
	public static final String	DEAMON_SQL_MAP_CONFIG_FILE					= "mybatis/mybatis-config.xml";

	/******************************************************************************************************************/
	/** General Scanner Configuration Default Values */
	/******************************************************************************************************************/

	public static final String	DEFAULT_SCANNER_TYPE						= "counting-elimination";
	/**
	 * Scores below this default are suppressed. The upper bound is Double.MAX_VALUE, so by default
	 * no score is suppressed from above.
	 */
	public static final double	DEFAULT_SUPPRESS_BELOW						= 50.0d;
	public static final double	DEFAULT_SUPPRESS_ABOVE						= Double.MAX_VALUE;
	public static final boolean	DEFAULT_SHOW_ALTERNATE_MATCHES				= false;
	public static final boolean	DEFAULT_SHOW_ELAPSED_TIME					= false;
	public static final boolean	DEFAULT_SHOW_INDIVIDUAL_FILE_MATCHES		= true;
	public static final boolean	DEFAULT_SHOW_SUMMARY						= true;
	/**
	 * Default amount added to a score when the regular expression check matches. The next line is
	 * the matching amount taken off on no match.
	 */
	public static final double	DEFAULT_REGEXP_MATCH_INCREASE				= 20.0;
	public static final double	DEFAULT_REGEXP_NO_MATCH_DECREASE			= 20.0;

	/**
	 * Regions smaller than this are not allowed.
	 */
	public static final int		MIN_ALLOWABLE_REGION_SIZE					= 2;

	/**
	 * Default connection settings for the license database
	 */
	public static final String	DEFAULT_LICENSE_DB_HOST						= "localhost";
	public static final String	DEFAULT_LICENSE_DB_PORT						= "5432";
	public static final String	DEFAULT_LICENSE_DB_NAME						= "spider_db_lscan";
	public static final String	DEFAULT_LICENSE_DB_USERNAME					= "lscan_user";
	/**
	 * A placeholder password that is expected to be overridden in the configuration files.
	 */
	public static final String	DEFAULT_LICENSE_DB_PASSWORD					= "CHANGE_ME";
	public static final String	DEFAULT_LICENSE_DB_SCHEMA					= "lscan2";
	public static final String	DEFAULT_LICENSE_DB_SCHEMA_CURRENT			= "lscan2";

	/**
	 * Default connection settings for the job database
	 */
	public static final String	DEFAULT_JOB_DB_HOST							= "localhost";
	public static final String	DEFAULT_JOB_DB_PORT							= "5432";
	public static final String	DEFAULT_JOB_DB_NAME							= "spider_db_lscan";
	public static final String	DEFAULT_JOB_DB_USERNAME						= "blackduck";
	/**
	 * An empty default password. A real value must come from the configuration files.
	 */
	public static final String	DEFAULT_JOB_DB_PASSWORD						= "";
	public static final String	DEFAULT_JOB_DB_SCHEMA						= "lscan_batch_control";

	/**
	 * Default connection settings for the results database
	 */
	public static final String	DEFAULT_RESULTS_DB_HOST						= "localhost";
	public static final String	DEFAULT_RESULTS_DB_PORT						= "5432";
	public static final String	DEFAULT_RESULTS_DB_NAME						= "lscan_batch_results";

	public static final String	DEFAULT_RESULTS_DB_USERNAME					= "blackduck";
	public static final String	DEFAULT_RESULTS_DB_PASSWORD					= "";
	public static final String	DEFAULT_RESULTS_DB_SCHEMA					= "public";

	/**
	 * Default connection settings for the sources database
	 */
	public static final String	DEFAULT_SOURCES_DB_HOST						= "localhost";
	public static final String	DEFAULT_SOURCES_DB_PORT						= "5432";
	public static final String	DEFAULT_SOURCES_DB_NAME						= "spider_db_lscan";

	public static final String	DEFAULT_SOURCES_DB_USERNAME					= "blackduck";
	public static final String	DEFAULT_SOURCES_DB_PASSWORD					= "";
	public static final String	DEFAULT_SOURCES_DB_SCHEMA					= "public";

	/** Whether the license loader truncates its tables first */
	public static final boolean	LICENSE_LOADER_TRUNCATE_TABLES_FIRST		= false;

	/** Whether the test loader truncates its tables first */
	public static final boolean	TEST_LOADER_TRUNCATE_TABLES_FIRST			= true;

	/** Should the regular expression scanner be used as a second opinion */
	public static final boolean	DAEMON_USE_REGEXP_2nd_OPINION				= false;

	/** The default number of threads to use while scanning */
	public static final int		DEFAULT_NUMBER_OF_THREADS					= 4;

	/**
	 * The hash alphabet is the ten digits plus 26 letters, which gives 36.
	 */
	public static final int		AHO_HASH_KEY_ALPHABET_SIZE					= 36;

	public static final int		ASCII_ZERO									= '0';
	public static final int		ASCII_NINE									= '9';
	public static final int		ASCII_UPPERCASE_A							= 'A';
	public static final int		ASCII_UPPERCASE_Z							= 'Z';
	public static final int		ASCII_LOWERCASE_A							= 'a';
	public static final int		ASCII_LOWERCASE_Z							= 'z';

	/**
	 * Digits map to hash slots 0 through 9 by subtracting '0'. For example, '7' (55) minus 48
	 * gives 7.
	 */
	public static final int		AHO_HASH_NUM_FIRST							= ASCII_ZERO - ASCII_ZERO;
	public static final int		AHO_HASH_NUM_LAST							= ASCII_NINE - ASCII_ZERO;
	/**
	 * Adding this offset back to a digit slot gives its character code. For example, 7 + 48 = 55,
	 * which is '7'.
	 */
	public static final int		AHO_NUM_OFFSET_FROM_0						= 0 + ASCII_ZERO;

	/**
	 * Letters occupy hash slots 10 through 35, directly after the digits.
	 */
	public static final int		AHO_HASH_ALPHA_FIRST						= 10;
	public static final int		AHO_HASH_ALPHA_LAST							= 35;
	/**
	 * Equals 97 - 10 = 87, so letter slot s maps back to character s + 87. For example, slot 10 +
	 * 87 = 97 is 'a'. Only the lowercase range is covered by this offset.
	 */
	public static final int		AHO_ALPHA_OFFSET_FROM_10					= 97 - AHO_HASH_ALPHA_FIRST;

	public static final boolean	DEBUG_SCANNED_FPS							= false;

	/**
	 * The default threshold to scan by
	 */
	public static final int		DEFAULT_THRESHOLD_PRIORITY					= 0;

	/**
	 * This value, if set to a positive number, specifies that ONLY files for a given version run id should be scanned. This value, for normal
	 * scans, should always be -1, meaning to scan anything under any vrid.
	 */
	public static final int		DEFAULT_VERSION_RUN_ID						= -1;

	/**
	 * This is the process name of the instance of lscand.
	 */
	public static final String	DEFAULT_PROCESS_NAME						= "lscand";

	/**
	 * Default for whether scans that previously failed are picked up again.
	 */
	public static final boolean	RESCAN_FAILED_SCANS							= true;

	/**
	 * This is the default scan group id. Used to scan dedicated groupings of files in the same group
	 */
	public static final int		DEFAULT_SCAN_GROUP_ID						= 0;

	/**
	 * Lock file path that holds this daemon's process id.
	 */
	public static final String	DEFAULT_PID_FILE_NAME						= LSCAN_HOME + "/var/lscand.lock";

	public static final String	DEFAULT_PID_FILE_NAME_LSCAND2				= LSCAN_HOME + "/var/lscand2.lock";

	// Whether scan results are recorded to the database
	public static final boolean	RECORD_RESULTS_TO_DB						= true;

	/**
	 * These two weights add up to 100.
	 */
	public static final double	FPS_FOR_VARIANT_WEIGHT						= 80.0;
	public static final double	LARGEST_BUCKET_SIZE_WEIGHT					= 20.0;

	/**
	 * Default slack allowed for the delta.
	 */
	public static final int		DEFAULT_DELTA_WIGGLE_ROOM					= 700;

	public static final boolean	DASHBOARDABLE								= false;

	public static final boolean	OVERRIDE_FP_RESULTS_WITH_VSL_RESULTS		= false;

	public static final boolean	EXPAND_MULTI_LICENSE_FINDS					= true;

	/**
	 * Use this integer value to indicate that the field is not being used
	 */
	public static final int		ID_FIELD_NOT_BEING_USED						= -100;

	/**
	 * Use this integer value to indicate that the job hasn't been scanned yet
	 */
	public static final int		STATE_NOT_SCANNED							= 7200;

	/**
	 * Use this integer value to indicate that the job is being scanned
	 */
	public static final int		STATE_BEING_SCANNED							= 7201;

	/**
	 * Use this integer value to indicate that the job was successfully scanned
	 */
	public static final int		STATE_SCANNED								= 7202;

	/**
	 * Use this integer value to indicate that the job was scanned but either it contained nothing to scan or the scan failed.
	 */
	public static final int		STATE_SCANNED_NOTHING_TO_SCAN				= 7203;

	/**
	 * Use this integer value to indicate that the job failed during the scan when trying to record the results to the database.
	 */
	public static final int		STATE_SCAN_FAILED_WHILE_TRYING_TO_RECORD_RESULTS_TO_DB	= 7204;

	/**
	 * Use this integer value to indicate that the scan was skipped because the download wasn't fingerprinted yet.
	 */
	public static final int		STATE_SCAN_SKIPPED_DOWNLOAD_NOT_FINGERPRINTED_YET		= 7205;

	/**
	 * Marks a job that was skipped because required columns in its files were null.
	 */
	public static final int		STATE_SCAN_SKIPPED_UNACCEPTABLE_NULL_COLUMNS_IN_FILES	= 7206;

	/**
	 * Use this integer value to indicate that the job will never be scanned.
	 */
	public static final int		STATE_NEVER_WILL_BE_SCANNED					= 7207;

	/**
	 * Use this integer value to indicate that the job is being skipped
	 */
	public static final int		STATE_SCAN_SKIPPED_NOT_BLESSED_OK			= 7208;

	/**
	 * The default alert mail relay and recipients.
	 */
	public static final String	DEFAULT_MAIL_HOST_NAME						= "mailrelay.example";
	public static final String	DEFAULT_MAIL_FROM							= "lscan-ops@mail.example";
	public static final String[]	DEFAULT_MAIL_TOS							= { "lscan-ops@mail.example", "lscan-dev@mail.example" };

	/**
	 * Exception messages are checked against these exact server strings, so the text must match
	 * the database wording character for character.
	 */
	public static final String	MSG_DB_STARTING_UP							= "FATAL: the database system is starting up";
	/**
	 * Message to check for in an exception, indicating that the database connection was terminated.
	 */
	public static final String	MSG_CONN_TERMINATED							= "FATAL: terminating connection due to administrator command";
	/**
	 * This indicates that the database connection was refused.
	 */
	public static final String	MSG_CONN_REFUSED							= "Connection refused. Check that the hostname and port are correct and that the postmaster is accepting TCP/IP connections.";

	/**
	 * This is a driver message rather than a server FATAL message.
	 */
	public static final String	MSG_CONN_CLOSED								= "This connection has been closed";

	public static final boolean	AVOID_SYMLINKS								= false;

	/**
	 * By default, the daemons assume that the default transaction_isolation_level is read committed.
	 */
	public static final String	REQUIRED_TRANSACTION_ISOLATION_LEVEL		= "read committed";

	public static final String	DEFAULT_COPY_FILE_DIR						= LSCAN_HOME + "/copy_files";

	/**
	 * The lowercase l suffix makes this literal a long.
	 */
	public static final long	DEFAULT_BATCH_SIZE							= 100l;

	public static final String	DEFAULT_PROGRAM_NAME						= "lscand";
	public static final String	DEFAULT_BATCH_PROGRAM_NAME					= "batch " + DEFAULT_PROGRAM_NAME;

	/**
	 * A value of -1 means no override is set for the high-water mark.
	 */
	public static final long	DEFAULT_OVERRIDDEN_HIWATERMARK				= -1l;

	public static final boolean	DEFAULT_ONE_OFF_RUN							= false;

}
