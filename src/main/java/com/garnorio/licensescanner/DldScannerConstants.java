/*
 * Shared string constants: the default properties file name, an HBase version number, three
 * run-style labels and a default namenode host name.
 */
package com.garnorio.licensescanner;

public class DldScannerConstants {
	public static final String DLD_SCANNER_DEFAULT_PROPS_FILE = "dld_scanner.properties";
	public static final String DLD_SCANNER_VERSION_NUM_HBASE = "1";
	
	public static final String RUN_STYLE_STANDALONE = "standalone";
	public static final String RUN_STYLE_STORM = "storm topology";
	public static final String RUN_STYLE_SPOCK_TEST = "spock test suite";
	public static final String NAMENODE_DEFAULT = "namenode.example";
}
