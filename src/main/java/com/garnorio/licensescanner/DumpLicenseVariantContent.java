/*
 * Writes the content of one license variant row from the license database to a local file. main
 * collects database settings and the required license-variant-id and dump-file options, opens a
 * session through DBUtils.initLicenseSQLMap, loads the bean with getLicenseVariantFromDB and
 * streams its content into the named file. Missing options, an empty query result and write errors
 * all log a message and end the process with exit status 1.
 */
package com.garnorio.licensescanner;

import com.garnorio.licensescanner.beans.pojo.LicenseVariantBean;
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

public class DumpLicenseVariantContent {

  private static Logger log = LoggerFactory.getLogger(DumpLicenseVariantContent.class);

  public static void main(String[] argv) {
    // command line options
    Options options = new Options();
    // @formatter:off
    options.addOption("h", "help", false, "print help");
    // Each of these connection options falls back to the literal default passed to getOptionValue
    // further down when it is absent.
    options.addOption("s", "license-db-schema", true, "license db schema");
    options.addOption("H", "license-db-host", true, "license db host");
    options.addOption("p", "license-db-port", true, "license db port");
    options.addOption("n", "license-db-name", true, "license db name");
    options.addOption("u", "license-db-username", true, "license db username");
    options.addOption("P", "license-db-password", true, "license db password");
    options.addOption("m", "max-file-size", true, "maximum scannable file size");
    options.addOption("N", "license-variant-id", true, "license_variant_id");
    options.addOption("d", "dump-file", true, "file to dump raw bytes to");
    // @formatter:on

    // parse command line options
    CommandLineParser parser = new PosixParser();
    CommandLine cmd = null;
    try {
      // parse the command line arguments
      cmd = parser.parse(options, argv);
    } catch (ParseException e1) {
      // The stack trace goes to stderr before exiting, so cmd is always non-null when the help
      // check runs.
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
    // Without the option, 512 * 1000 gives the string "512000", which Utils.humanReadableSizeToInt
    // then converts.
    settings.setMaxFileSize(Utils.humanReadableSizeToInt(maxFileSizeStr));
    log.info("ignoring files larger than {} ", settings.getMaxFileSize());

    // Initialized to 0 only for definite assignment, since System.exit in the else branch is not
    // known to the compiler to end the method.
    long licenseVariantID = 0;
    if (cmd.hasOption("license-variant-id")) {
      String licenseVariantIDStr = cmd.getOptionValue("license-variant-id");
      // Text such as "12a" makes Long.parseLong throw NumberFormatException, which is not caught
      // here.
      licenseVariantID = Long.parseLong(licenseVariantIDStr);
      log.info("fetching license_variant_id {} from database", licenseVariantID);
    } else {
      log.error("please input a license_variant_id");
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

    // The session comes from the license settings above plus the MyBatis config resource path, and
    // it is the one passed into getLicenseVariantFromDB.
    SqlSession mainSqlMap = DBUtils.initLicenseSQLMap(settings, "mybatis/mybatis-config.xml");

    LicenseVariantBean lvc =
        getLicenseVariantFromDB(mainSqlMap, licenseVariantID);

    // A null bean means no row matched the given license_variant_id.
    if (lvc == null) {
      log.info("file not found in spider_db");
      System.exit(1);
    }

    // The stream is closed by try-with-resources on every path, and an existing file of that name
    // is truncated and overwritten.
    try (FileOutputStream fos = new FileOutputStream(new File(dumpFileName))) {
      IOUtils.write(lvc.getContent(), fos);
    } catch (FileNotFoundException e) {
      // The FileNotFoundException catch must come before the IOException catch because it is a
      // subclass; it fires when the path cannot be opened for writing.
      log.error("file not found exception", e);
      System.exit(1);
    } catch (IOException e) {
      log.error("i/o exception", e);
      System.exit(1);
    }

  }

  /**
   * Executes the LicenseDB.selectLicenseVariantContent mapped statement with the id as its
   * parameter and casts the single result. selectOne yields null for zero rows and throws for more
   * than one. The commit is forced even for this read-only query. On failure the error is logged
   * and passed with the session to DBUtils.rollbackAndReThrow, while lvc still holds null.
   */
  private static LicenseVariantBean getLicenseVariantFromDB(SqlSession mainSqlMap,
      long licenseVariantID) {

    LicenseVariantBean lvc = null;
    try {
      lvc =
          (LicenseVariantBean) mainSqlMap.selectOne("LicenseDB.selectLicenseVariantContent",
          licenseVariantID);
      mainSqlMap.commit(true);
    } catch (Exception e) {
      log.error("This is not good: ", e);
      DBUtils.rollbackAndReThrow(e, mainSqlMap);
    }
    return lvc;

  }

}
