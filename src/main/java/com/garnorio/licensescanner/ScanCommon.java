/*
 * Loads the license database into memory once, builds the fingerprint and VSL scanners from it,
 * and hands them to a FileScanner that walks a directory or a download and reports matches. main
 * turns command-line options into a Settings object, checks that a scan target was given, builds
 * one instance and runs one scan. The constructor must run setupDldScanner before creating the
 * FileScanner, because the maps and scanners it passes are only filled there. executeScan drives
 * the scan and shuts the FileScanner down whether or not the scan succeeds.
 */
package com.garnorio.licensescanner;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.core.util.StatusPrinter;

import com.garnorio.licensescanner.beans.pojo.FingerprintBean;
import com.garnorio.licensescanner.beans.pojo.LicenseBean;
import com.garnorio.licensescanner.beans.pojo.LicenseFamilyBean;
import com.garnorio.licensescanner.beans.pojo.LicenseVariantBean;
import com.garnorio.licensescanner.conf.Settings;
import com.garnorio.licensescanner.dao.LicenseDao;
import com.garnorio.licensescanner.dao.LicenseDaoPostgresImpl;
import com.garnorio.licensescanner.exception.DldException;
import com.garnorio.licensescanner.kafka.DldScannerKafkaProducer;
import com.garnorio.licensescanner.scanframework.FileScanner;
import com.garnorio.licensescanner.scanframework.FileScannerStats;
import com.garnorio.licensescanner.scanner.CharacterListener;
import com.garnorio.licensescanner.scanner.CoalescingFingerprintScanner;
import com.garnorio.licensescanner.scanner.VSLFamilyScanner;
import com.garnorio.licensescanner.scanner.VSLScanner;
import com.garnorio.licensescanner.util.DBUtils;
import com.garnorio.licensescanner.util.Utils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.lang.BooleanUtils;
import org.apache.ibatis.session.SqlSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScanCommon {
    private static Logger log = LoggerFactory.getLogger(ScanCommon.class);
    /**
     * Initial file count handed to each new FileScannerStats in executeScan; nothing in this class
     * changes it from 0.
     */
    private int fileCount = 0;
    private final FileScanner fileScanner;
    /**
     * Fingerprints keyed first by a long and then by an integer, as loaded by the DAO; only the
     * CoalescingFingerprintScanner receives this map.
     */
    private Map<Long, Map<Integer, List<FingerprintBean>>> workingFingerprints;
    private Map<Integer, LicenseVariantBean> variantsByVariantID;
    private Map<Integer, LicenseBean> licensesByVariantID;
    /**
     * Built from licensesByVariantID by re-keying on license ID, and wrapped as unmodifiable.
     */
    private Map<Integer, LicenseBean> licensesByLicenseID;
    private Map<Integer, LicenseFamilyBean> licenseFamiliesByLicenseFamilyID;
    /**
     * Fingerprint count per variant; both the fingerprint scanner and the FileScanner receive this
     * same map.
     */
    private Map<Integer, Integer> numberOfFingerprintsPerVariantID;
    private CoalescingFingerprintScanner fpScanner;
    private Settings settings;
    private VSLScanner vslScanner;
    private VSLFamilyScanner vslFamilyScanner;
    /**
     * Package-private DAO over the MyBatis session; the two VSL scanners also hold it.
     */
    LicenseDao licenseDao;

    /**
     * Null when main is run without -o.
     */
    private final String outputFilePath;

    /**
     * Settings must be assigned before setupDldScanner runs, since the database session and
     * VSLScanner read it.
     */
    public ScanCommon(Settings settings, String propsFileName, String clientPort, boolean notifyKafka, String runStyle,
                      DldScannerKafkaProducer kafkaProducer, String outputFilePath) throws IOException {
        this.settings = settings;
        this.outputFilePath = outputFilePath;
        setupDldScanner();
        // All lookup maps and scanners are passed by reference, so FileScanner works on the same
        // in-memory data loaded above.
        fileScanner = new FileScanner(propsFileName, clientPort, notifyKafka, runStyle, kafkaProducer, outputFilePath, variantsByVariantID, licensesByVariantID, licensesByLicenseID, licenseFamiliesByLicenseFamilyID, numberOfFingerprintsPerVariantID, settings, fpScanner, vslScanner, vslFamilyScanner);
    }

    /**
     * Exits with status 1 on a parse error, weights not summing to 100, no scan target, or a
     * failure to build the scanner; exits with 0 after printing help.
     */
    public static void main(String[] argv) {
        ScanCommon scanCommon = null;

        // configure command line arguments
        Options options = new Options();

        // If both -d and -f are given, the sha1 wins because it is checked first below, so
        // executeScan never receives both.
        Option sha1Opt = Option.builder("d").longOpt("download-sha1").hasArg().argName("sha1").desc("sha1 of the download whose files to FLLD scan")
                .build();
        options.addOption(sha1Opt);

        Option filePathOpt = Option.builder("f").longOpt("file-path").hasArg().argName("filePath").desc("file path of the download whose files to FLLD scan")
                .build();
        options.addOption(filePathOpt);

        // Takes no argument; its presence alone sets isForceScan.
        Option forceScanOpt = Option.builder("z").longOpt("force-scan").hasArg(false).desc("Force a file to be scanned even if it wouldn't normally be")
                .build();
        options.addOption(forceScanOpt);

        options.addOption("h", "help", false, "print help");
        options.addOption("s", "license-db-schema", true, "license db schema");
        options.addOption("H", "license-db-host", true, "license db host");
        options.addOption("p", "license-db-port", true, "license db port");
        options.addOption("n", "license-db-name", true, "license db name");
        options.addOption("u", "license-db-username", true, "license db username");
        options.addOption("P", "license-db-password", true, "license db password");
        options.addOption("m", "max-file-size", true, "maximum scannable file size (in bytes)");
        options.addOption("b", "suppress-below", true, "suppress results below this percentage");
        options.addOption("a", "suppress-above", true, "suppress results above this percentage");
        options.addOption("v", "scan-for-vsls", true, "scan for vsls");
        options.addOption("i", "show-individual-file-matches", true, "show individual file matches");
        options.addOption("A", "show-alternate-matches", true, "show alternate matches");
        options.addOption("S", "show-summary", true, "show summary");
        options.addOption("o", "output-file", true, "Path of file to which to output the scan results");
        // These options have only a long name, so they are given as --name value.
        options.addOption(null, "fps-for-variant-weight", true, "XXX: explain later");
        options.addOption(null, "largest-bucket-size-weight", true, "XXX: explain later");
        options.addOption(null, "delta-wiggle-room", true, "XXX: explain later");
        options.addOption(null, "avoid-symlinks", false, "VERY SLOW: tests if files are symlinks before considering them");

        CommandLineParser parser = new DefaultParser();
        CommandLine cmd = null;
        try {
            // A parse failure exits before cmd is used, so cmd is non-null from here on.
            cmd = parser.parse(options, argv);
        } catch (ParseException e1) {
            e1.printStackTrace(System.err);
            System.exit(1);
        }

        // Help is handled before any database work, printing usage under the name
        // ScanForFingerprints.
        if (cmd.hasOption("help")) {
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp("ScanForFingerprints", options);
            System.exit(0);
        }

        Settings settings = new Settings();

        // Debug-only diagnostics: class-path entries are listed only when the system class loader
        // is a URLClassLoader, and the cast to LoggerContext requires logback to be the SLF4J
        // binding.
        if (log.isDebugEnabled()) {
            log.debug("Logger class: {}", log.getClass());
            ClassLoader cl = ClassLoader.getSystemClassLoader();
            if (cl instanceof URLClassLoader) {
                URL[] urls = ((URLClassLoader) cl).getURLs();
                for (URL url : urls) {
                    log.debug(url.getFile());
                }
            }
            LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
            StatusPrinter.print(lc);
        }

        // Each setting takes the option value or the default; every database setting except
        // username and password is logged.
        settings.setLicenseDBSchema(cmd.getOptionValue("license-db-schema", "lscan2"));
        log.info("license db schema: " + settings.getLicenseDBSchema());

        settings.setLicenseDBHost(cmd.getOptionValue("license-db-host", "localhost"));
        log.info("license db host: " + settings.getLicenseDBHost());

        settings.setLicenseDBPort(cmd.getOptionValue("license-db-port", "5432"));
        log.info("license db port: " + settings.getLicenseDBPort());

        settings.setLicenseDBName(cmd.getOptionValue("license-db-name", "spider_db_lscan"));
        log.info("license db name: " + settings.getLicenseDBName());

        settings.setLicenseDBUsername(cmd.getOptionValue("license-db-username", "lscan_user"));

        settings.setLicenseDBPassword(cmd.getOptionValue("license-db-password", "<license-db-password>"));

        // The default 512000 goes through the same humanReadableSizeToInt conversion as a value
        // the user supplies.
        String maxFileSizeStr = cmd.getOptionValue("max-file-size", Long.toString(512000L));
        settings.setMaxFileSize(Utils.humanReadableSizeToInt(maxFileSizeStr));
        log.info("ignoring files larger than " + settings.getMaxFileSize());

        // Double.parseDouble throws NumberFormatException on non-numeric text; nothing in main
        // catches it, so a bad value ends the program with a stack trace.
        String suppressBelowStr = cmd.getOptionValue("suppress-below", Double.toString(50));
        settings.setSuppressBelow(Double.parseDouble(suppressBelowStr));
        log.info("suppressing matches below " + settings.getSuppressBelow() + "%");

        // Defaulting to Double.MAX_VALUE means no percentage can exceed the upper limit unless -a
        // is given.
        String suppressAboveStr = cmd.getOptionValue("suppress-above", Double.toString(Double.MAX_VALUE));
        settings.setSuppressAbove(Double.parseDouble(suppressAboveStr));
        log.info("suppressing matches above " + settings.getSuppressAbove() + "%");

        // Default 80 pairs with the largest-bucket default of 20 to pass the sum check below.
        String fpsForVariantWeight = cmd.getOptionValue("fps-for-variant-weight", Double.toString(80));
        settings.setFpsForVariantWeight(Double.parseDouble(fpsForVariantWeight));
        log.info("weighting ratio of fps found in scanned document for each variant, compared to maxumim number of fps that could have been found for that same variant: " + settings.getFpsForVariantWeight() + "% of match strength");

        String largestBucketSizeWeight = cmd.getOptionValue("largest-bucket-size-weight", Double.toString(20));
        settings.setLargestBucketSizeWeight(Double.parseDouble(largestBucketSizeWeight));
        log.info("weighting ratio of fps found in a region of the scanned document for this variant compared to the count of fps from the variant in this region that had the largest number of matches: " + settings.getLargestBucketSizeWeight() + "% of match strength");

        // The two weights are percentages of one match strength, so together they must make
        // exactly 100. The defaults give 80 + 20. The comparison is exact floating-point equality;
        // two decimal weights that sum to 100, such as 33.3 + 66.7, add to exactly 100.0 in double.
        if (settings.getFpsForVariantWeight() + settings.getLargestBucketSizeWeight() != 100) {
            log.error("fps-for-variant-weight + largest-bucket-size-weight != 100; quitting.");
            System.exit(1);
        }

        // BooleanUtils.toBoolean returns true only for strings such as true, yes or on, ignoring
        // case; any other value, including a misspelling, yields false.
        String showIndividualFileMatchesStr = cmd.getOptionValue("show-individual-file-matches", Boolean.toString(true));
        settings.setShowIndividualFileMatches(BooleanUtils.toBoolean(showIndividualFileMatchesStr));
        log.info("show individual file matches? " + settings.isShowIndividualFileMatches());

        String showAlternateMatchesStr = cmd.getOptionValue("show-alternate-matches", Boolean.toString(false));
        settings.setShowAlternateMatches(BooleanUtils.toBoolean(showAlternateMatchesStr));
        log.info("show alternate file matches? " + settings.isShowAlternateMatches());

        String showSummaryStr = cmd.getOptionValue("show-summary", Boolean.toString(true));
        settings.setShowSummary(BooleanUtils.toBoolean(showSummaryStr));
        log.info("show summary? " + settings.isShowSummary());

        // Integer.parseInt rejects decimals, so a value such as 700.5 fails here.
        String deltaWiggleRoomStr = cmd.getOptionValue("delta-wiggle-room", Integer.toString(700));
        settings.setDeltaWiggleRoom(Integer.parseInt(deltaWiggleRoomStr));
        log.info("delta wiggle room: " + settings.getDeltaWiggleRoom());

        // Requires at least one of -d or -f.
        if (!cmd.hasOption("download-sha1") && !cmd.hasOption("file-path")) {
            log.error("Please enter the download sha1 or file path whose files you wish to scan; aborting.");
            System.exit(1);
        }

        String downloadSha1 = cmd.getOptionValue("download-sha1");
        String filePath = cmd.getOptionValue("file-path");
        boolean isForceScan = cmd.hasOption("force-scan");

        try {
            log.info("Initialization ScanCommon from main");
            // Standalone run: no client port, Kafka notification off and no producer; the output
            // path comes from -o or is null.
            scanCommon = new ScanCommon(settings, "dld_scanner.properties", null, false, "standalone", null, cmd.hasOption("output-file") ? cmd.getOptionValue("output-file") : null);
        } catch (IOException e) {
            // A failure while building the scanner, including loading the license database, is
            // logged and ends the program.
            log.error("Could not create scanner: {}", e);
            System.exit(1);
        }

        if (downloadSha1 != null) {
            log.info("Starting scanner for download sha1 '{}'", downloadSha1);
            scanCommon.executeScan(null, downloadSha1, isForceScan);
            log.debug("Done with scanner");
        } else if (filePath != null) {
            log.info("Starting scanner for path '{}'", filePath);
            scanCommon.executeScan(filePath, null, isForceScan);
            log.debug("Done with scanner");
        } else {
            log.error("Neither scan path nor download sha1 specified.");
            System.exit(1);
        }

    }

    /**
     * Re-keys licenses by their own license ID, so several variants of one license collapse to one
     * entry; if two beans share a license ID, whichever the map iteration reaches last wins. An
     * empty input gives an empty unmodifiable map, and a null value throws NullPointerException on
     * getLicenseID.
     */
    public static Map<Integer, LicenseBean> makeLicensesByLicenseID(Map<Integer, LicenseBean> licensesByVariantID) {
        Map<Integer, LicenseBean> licensesByLicenseID;
        licensesByLicenseID = new HashMap<>();
        for (Map.Entry<Integer, LicenseBean> m : licensesByVariantID.entrySet()) {
            licensesByLicenseID.put(m.getValue().getLicenseID(), m.getValue());
        }
        licensesByLicenseID = Collections.unmodifiableMap(licensesByLicenseID);
        return licensesByLicenseID;
    }

    /**
     * Exactly one of scanPath and downloadSha1 must be non-null; otherwise a DldException is
     * thrown before any scanning, and since it needs no throws clause it is unchecked.
     */
    public void executeScan(String scanPath, String downloadSha1, boolean isForceScan) {
        if (scanPath == null && downloadSha1 == null) {
            throw new DldException("Must provide a scan path or a download sha1");
        } else if (scanPath != null && downloadSha1 != null) {
            throw new DldException("Cannot specify both a scan path and a download sha1");
        }

        FileScannerStats updater = null;
        File root = null;
        log.info("Starting FLLD scan for path: {}", scanPath);
        try {
            final boolean isScanPath = scanPath != null;

            // A fresh stats tracker per call, seeded with fileCount.
            updater = new FileScannerStats(fileCount);

            try {
                if (scanPath != null) {
                    log.info("Scanning using scanPath...");
                    // Both branches wrap their argument in a File; isScanPath tells FileScanner
                    // whether it is a real path or a sha1.
                    root = new File(scanPath);
                    fileScanner.scanAndWait(root, updater, isScanPath, isForceScan);
                } else {
                    log.info("Scanning using download sha1...");
                    // The sha1 string becomes a File name here; with isScanPath false, FileScanner
                    // decides how to resolve it.
                    root = new File(downloadSha1);
                    fileScanner.scanAndWait(root, updater, isScanPath, isForceScan);
                }
            } finally {
                // Shutdown runs whether or not the scan succeeds. An IOException is rethrown as a
                // DldException that carries the cause.
                fileScanner.shutdown();
            }
        } catch (IOException e) {
            // The cause is kept, so the original IOException stays in the stack trace.
            throw new DldException("Error during scanning of '" + scanPath + "'", e);
        }

        // Reached only when the scan ends without an exception, so updater is non-null here.
        log.info("Processed {} total files", updater.getTotalFiles());
    }

    /**
     * Opens one MyBatis session from the mybatis-config.xml resource and loads every lookup table
     * into memory before any scanning. licensesByLicenseID must be built after
     * licensesByVariantID. VSLScanner and VSLFamilyScanner are registered in that order as
     * character listeners of the coalescing fingerprint scanner, which also gets the fingerprint,
     * license, variant and count maps.
     */
    private void setupDldScanner() {
        SqlSession mainSqlMap = DBUtils.initLicenseSQLMap(settings, "mybatis/mybatis-config.xml");
        licenseDao = new LicenseDaoPostgresImpl(mainSqlMap);
        log.info("Loading the license DB into RAM...");
        workingFingerprints = licenseDao.loadWorkingFingerprintsTable();
        variantsByVariantID = licenseDao.loadVariantsByVariantID();
        licensesByVariantID = licenseDao.loadLicensesByVariantID();
        licensesByLicenseID = makeLicensesByLicenseID(licensesByVariantID);
        licenseFamiliesByLicenseFamilyID = licenseDao.loadLicenseFamiliesByLicenseFamilyID();
        numberOfFingerprintsPerVariantID = licenseDao.loadNumberOfFingerprintsPerVariantID();
        List<CharacterListener> vslScanners = new ArrayList<>();
        vslScanner = new VSLScanner(licenseDao, settings);
        vslFamilyScanner = new VSLFamilyScanner(licenseDao);
        vslScanners.add(vslScanner);
        vslScanners.add(vslFamilyScanner);
        fpScanner = new CoalescingFingerprintScanner(workingFingerprints,
                licensesByVariantID, variantsByVariantID,
                numberOfFingerprintsPerVariantID, vslScanners, settings);
    }
}
