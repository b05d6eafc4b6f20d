package com.garnorio.licensescanner.hbase;

public class HbConstants {

	public static final String HB_DLD_SCANNER_PREFIX = "dld_scanner";

	/* metadata about dld_scanner software and its data versions */
	public static final String HB_TABLE_DLD_SCANNER_VERSIONS = "dld_scanner_versions";

	/**
	 * Column family "i" holds the files and sha1_contents columns listed below, except file_uri and
	 * is_binary, which are in the unpacker's family "4".
	 */
	public static final String HB_COL_FAM_I = "i";
	
	/**
	 * Column family for storing meta data for unpacker.
	 */
	public static final String HB_COL_FAM_UNPACKER_VER = "4";
	
	/** 
	 * property to set the maximum size of hbase column values in bytes
	 */
	public static final String HB_MAX_CELL_SIZE_BYTES = "dld_scanner.size.max.bytes";
	
	/* HBase table names. */
	public static final String HBT_FILES_TABLE_NAME = "files";
	public static final String HBT_SHA1_CONTENTS_TABLE_NAME = "sha1_contents";
	
	/* Table columns. */
	public static final String HBT_FILES_COL_FILE_SHA1 =  "sha1"; // col fam i
	/**
	 * Lives in the files table next to the sha1 column, which links each file to its row in
	 * sha1_contents.
	 */
	public static final String HBT_FILES_COL_FILE_URI =  "file_uri"; // col fam 4
	public static final String HBT_SHA1_CONTENTS_COL_CONTENTS =  "contents"; // col fam i
	public static final String HBT_SHA1_CONTENTS_COL_BASENAME =  "basename"; // col fam i
	public static final String HBT_SHA1_CONTENTS_COL_EXTN =  "extn"; // col fam i
	public static final String HBT_SHA1_CONTENTS_COL_IS_BINARY =  "is_binary"; // col fam 4
	

}
