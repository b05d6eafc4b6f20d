/*
 * Writes the stored content of one file row from the license database to a local file. main reads
 * connection settings and two required options from the command line, opens a MyBatis session,
 * fetches the row through getFileFromDB and writes its content bytes with IOUtils. Every failure
 * path after parsing logs a message and exits with status 1.
 */
package com.garnorio.licensescanner;

import com.garnorio.licensescanner.beans.pojo.FileContent;
import com.garnorio.licensescanner.conf.Settings;
import com.garnorio.licensescanner.util.DBUtils;
import com.garnorio.licensescanner.util.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.io.IOUtils;
import org.apache.ibatis.session.SqlSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DumpFileContent {

    private static Logger log = LoggerFactory.getLogger(DumpFileContent.class);

    public static void main(String[] argv) {
	// command line options
	Options options = new Options();
	// @formatter:off
	options.addOption("h", "help", false, "print help");
	// Each database option falls back to the default given to getOptionValue below, so only
	// md5sum-id and dump-file must be supplied.
	options.addOption("s", "license-db-schema", true, "license db schema");
	options.addOption("H", "license-db-host", true, "license db host");
	options.addOption("p", "license-db-port", true, "license db port");
	options.addOption("n", "license-db-name", true, "license db name");
	options.addOption("u", "license-db-username", true, "license db username");
	options.addOption("P", "license-db-password", true, "license db password");
	options.addOption("m", "max-file-size", true, "maximum scannable file size");
	options.addOption("M", "md5sum-id", true, "md5sum_id");
	options.addOption("d", "dump-file", true, "file to dump raw bytes to");
	// @formatter:on

	// parse command line options
	CommandLineParser parser = new PosixParser();
	CommandLine cmd = null;
	try {
	    // parse the command line arguments
	    cmd = parser.parse(options, argv);
	} catch (ParseException e1) {
	    // The process exits after printing the parse error, so cmd is never null past this block.
	    e1.printStackTrace(System.err);
	    System.exit(1);
	}

	// if this was "help" command, print the usage
	if (cmd.hasOption("help")) {
	    HelpFormatter formatter = new HelpFormatter();
	    formatter.printHelp("ScanForFingerprints", options);
	    return;
	}

	// create settings object
	Settings settings = new Settings();

	// license db
	settings.setLicenseDBSchema(cmd.getOptionValue("license-db-schema", "lscan2"));
	log.info("license db schema: {} ", settings.getLicenseDBSchema());
	settings.setLicenseDBHost(cmd.getOptionValue("license-db-host", "localhost"));
	log.info("license db host: {} ", settings.getLicenseDBHost());
	settings.setLicenseDBPort(cmd.getOptionValue("license-db-port", "5432"));
	log.info("license db port: {} ", settings.getLicenseDBPort());
	settings.setLicenseDBName(cmd.getOptionValue("license-db-name", "spider_db_lscan"));
	log.info("license db name: {} ", settings.getLicenseDBName());
	settings.setLicenseDBUsername(cmd.getOptionValue("license-db-username", "lscan_user"));
	log.info("license db username: {} ", settings.getLicenseDBUsername());
	settings.setLicenseDBPassword(cmd.getOptionValue("license-db-password", "YOUR_LICENSE_DB_PASSWORD"));
	log.info("license db password: {} ", "****");

	// max file size
	String maxFileSizeStr = cmd.getOptionValue("max-file-size", Long.toString(512 * 1000));
	// The default is 512 * 1000 = 512000, passed as a plain number string; any given text is
	// converted by Utils.humanReadableSizeToInt.
	settings.setMaxFileSize(Utils.humanReadableSizeToInt(maxFileSizeStr));
	log.info("ignoring files larger than {} ", settings.getMaxFileSize());

	// Set to 0 only to satisfy definite assignment, because the compiler does not know System.exit
	// never returns.
	long md5sumID = 0;
	if (cmd.hasOption("md5sum-id")) {
	    String md5sumIDStr = cmd.getOptionValue("md5sum-id");
	    // A non-numeric value makes Long.parseLong throw NumberFormatException, which is not
	    // caught and ends main.
	    md5sumID = Long.parseLong(md5sumIDStr);
	    log.info("fetching file number {} from database", md5sumID);
	} else {
	    log.error("please input a file number");
	    System.exit(1);
	}

	String dumpFileName = null;
	if (cmd.hasOption("dump-file")) {
	    dumpFileName = cmd.getOptionValue("dump-file");
	    log.info("dumping to file named {} ", dumpFileName);
	} else {
	    log.error("please input the name of a dump file");
	    System.exit(1);
	}

	// The session is built from the license-db settings gathered above and the MyBatis config
	// resource; getFileFromDB reads through this same session.
	SqlSession mainSqlMap = DBUtils.initSQLMap(settings, "mybatis/mybatis-config.xml");

	FileContent fc = getFileFromDB(mainSqlMap, md5sumID);

	// A null result means the mapped query matched no row.
	if (fc == null) {
	    log.info("file not found in spider_db");
	    System.exit(1);
	}

	// try-with-resources closes the stream whether the write succeeds or fails; an existing file
	// with that name is overwritten.
	try (FileOutputStream out = new FileOutputStream(new File(dumpFileName))) {
	    IOUtils.write(fc.getContent(), out);
	} catch (FileNotFoundException e) {
	    // Reached when the path cannot be opened for writing; this catch has to precede
	    // IOException because it is a subclass of it.
	    log.error("file not found exception", e);
	    System.exit(1);
	} catch (IOException e) {
	    log.error("i/o exception", e);
	    System.exit(1);
	}

    }

    /**
     * Runs the LicenseDB.selectFileContentForMd5sumID mapped statement with the id as its only
     * parameter. MyBatis selectOne returns null when no row matches and throws when more than one
     * does. The commit is forced with true even though only a read happened. On any exception the
     * error is logged and handed, along with the session, to DBUtils.rollbackAndReThrow while fc
     * is still null.
     */
    private static FileContent getFileFromDB(SqlSession mainSqlMap, long md5sumID) {

	FileContent fc = null;
	try {
	    fc = (FileContent) mainSqlMap.selectOne("LicenseDB.selectFileContentForMd5sumID", md5sumID);
	    mainSqlMap.commit(true);
	} catch (Exception e) {
	    log.error("This is not good: ", e);
	    DBUtils.rollbackAndReThrow(e, mainSqlMap);
	}
	return fc;
    }
}
