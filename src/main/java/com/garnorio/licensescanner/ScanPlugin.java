/*
 * Loads license-matching reference data from a database into read-only in-memory maps and runs
 * file scans against that data. The constructor configures logging, reads a properties file into a
 * Settings object and opens the MyBatis session. loadDatabase must then be called once to fill the
 * maps and build the two VSL scanners; after that, scanFiles may be called any number of times.
 * Each scan wires a fresh fingerprint scanner, file feeder and worker around the shared maps, so
 * scans reuse the loaded data without querying it again. Every loader runs one mapped query,
 * commits, and on failure logs the error and hands the exception to DBUtils.rollbackAndReThrow.
 */
package com.garnorio.licensescanner;

import com.garnorio.licensescanner.beans.pojo.FingerprintBean;
import com.garnorio.licensescanner.beans.pojo.LicenseBean;
import com.garnorio.licensescanner.beans.pojo.LicenseByVariantIDRowHandler;
import com.garnorio.licensescanner.beans.pojo.LicenseFamilyBean;
import com.garnorio.licensescanner.beans.pojo.LicenseVariantBean;
import com.garnorio.licensescanner.beans.pojo.NumberOfFingerprintsPerVariantIDRowHandler;
import com.garnorio.licensescanner.beans.pojo.StandardLicenseBean;
import com.garnorio.licensescanner.beans.pojo.UberResultsBean;
import com.garnorio.licensescanner.beans.pojo.WorkingFingerprintsRowHandler;
import com.garnorio.licensescanner.conf.Conf;
import com.garnorio.licensescanner.conf.Settings;
import com.garnorio.licensescanner.dao.LicenseDao;
import com.garnorio.licensescanner.dao.LicenseDaoPostgresImpl;
import com.garnorio.licensescanner.filefeeder.FileHelper;
import com.garnorio.licensescanner.filefeeder.OneTimeFileListFeeder;
import com.garnorio.licensescanner.scanner.CharacterListener;
import com.garnorio.licensescanner.scanner.CoalescingFingerprintScanner;
import com.garnorio.licensescanner.scanner.VSLFamilyScanner;
import com.garnorio.licensescanner.scanner.VSLScanner;
import com.garnorio.licensescanner.util.DBUtils;
import com.garnorio.licensescanner.util.Utils;
import com.garnorio.licensescanner.worker.OneTimeListWorker;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.ibatis.session.SqlSession;
import org.apache.log4j.PropertyConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScanPlugin {

    /**
     * Two-level index built from the working-fingerprint rows and filled by
     * WorkingFingerprintsRowHandler; once loaded, the outer map, each inner map and each list are
     * read-only views.
     */
    private Map<Long, Map<Integer, List<FingerprintBean>>> workingFingerprints;
    private Map<Integer, LicenseVariantBean> variantsByVariantID;
    private Map<Integer, LicenseBean> licensesByVariantID;
    private Map<Integer, LicenseBean> licensesByLicenseID;
    private Map<Integer, LicenseFamilyBean> licenseFamiliesByLicenseFamilyID;
    /**
     * Count of working fingerprints per variant id, which is handed to the fingerprint scanner
     * together with the variant and license maps.
     */
    private Map<Integer, Integer> numberOfFingerprintsPerVariantID;
    private Map<Integer, StandardLicenseBean> standardLicensesByLicenseID;
    
    /**
     * Receives the VSL scanner and the family scanner in loadDatabase and is passed to every
     * CoalescingFingerprintScanner. Each loadDatabase call appends both scanners again, so that
     * method should run only once.
     */
    private List<CharacterListener> vslScanners =  new ArrayList<CharacterListener>();
    private VSLScanner vslScanner;
    private VSLFamilyScanner vslFamilyScanner;
    
    private Settings settings;

    /**
     * A single session is shared by every loader and by the DAO built in loadDatabase.
     */
    SqlSession mainSqlMap;

    private Logger log = LoggerFactory.getLogger(ScanPlugin.class);
    
    /**
     * Throws ConfigurationException when the properties file cannot be loaded. A null log4j path
     * falls back to Conf.DEFAULT_DAEMON_CONFIG_FILE.
     */
    public ScanPlugin(String confFileName, String log4jConfFileName) throws ConfigurationException {
        if (log4jConfFileName == null) {
            log4jConfFileName = Conf.DEFAULT_DAEMON_CONFIG_FILE;
        }

        // Logging is configured first so that the settings values logged below go through this
        // configuration.
        PropertyConfigurator.configure(log4jConfFileName);
     
        log.info("lscand conf file: " + confFileName);

        File confFile = new File(confFileName);
        PropertiesConfiguration configProps = null;
        if (!confFile.exists()) {
            log.error("Unrecoverable problem: lscand config file does not exist. Exiting.");
        }
        configProps = new PropertiesConfiguration();
        // Turns off list splitting, so a value that contains commas is read as one whole string.
        configProps.setDelimiterParsingDisabled(true);
        configProps.setAutoSave(false);
        configProps.load(confFile);

        settings = configureSettings(configProps);

        // The session is built from the database settings parsed just above, so configureSettings
        // must run before this line.
        mainSqlMap = DBUtils.initLicenseSQLMap(settings, "mybatis/mybatis-config.xml");
    }

    /**
     * Fills every in-memory map and builds the scanners; call it before scanFiles, which reads
     * these fields and would get nulls otherwise.
     */
    public void loadDatabase() {
        
        log.info("one moment while I load the license db into RAM...");
        workingFingerprints = loadWorkingFingerprintsTable(mainSqlMap);
        variantsByVariantID = loadVariantsByVariantID(mainSqlMap);
        licensesByVariantID = loadLicensesByVariantID(mainSqlMap);
        // Must follow loadLicensesByVariantID, because it re-indexes that map instead of running a
        // query.
        licensesByLicenseID = makeLicensesByLicenseID(licensesByVariantID);
        licenseFamiliesByLicenseFamilyID = loadLicenseFamiliesByLicenseFamilyID(mainSqlMap);
        numberOfFingerprintsPerVariantID = loadNumberOfFingerprintsPerVariantID(mainSqlMap);
        standardLicensesByLicenseID = loadStandardLicensesByLicenseID(mainSqlMap);
        
        // The DAO uses mainSqlMap, so the VSL scanners query through the same session that loaded
        // the maps.
        LicenseDao licenseDao = new LicenseDaoPostgresImpl(mainSqlMap);
        
        vslScanner = new VSLScanner(licenseDao, settings);
        vslFamilyScanner = new VSLFamilyScanner(licenseDao);
        
        vslScanners.add(vslScanner);
        vslScanners.add(vslFamilyScanner);
    }

    /**
     * Each call builds a new scanner, feeder and worker, reusing only the read-only maps, the
     * settings and the two VSL scanners. The feeder receives the configured maximum file size.
     */
    public UberResultsBean scanFiles(String[] fileNames) {
        CoalescingFingerprintScanner fpScanner = new CoalescingFingerprintScanner(
                workingFingerprints,
                licensesByVariantID,
                variantsByVariantID,
                numberOfFingerprintsPerVariantID,
                vslScanners,
                settings);
        
        OneTimeFileListFeeder ff = new OneTimeFileListFeeder(settings.getMaxFileSize(), fileNames);
        
        // Besides the maps the scanner already holds, the worker also receives the licenses by
        // license id, the license families and the two VSL scanners directly.
        OneTimeListWorker worker = new OneTimeListWorker(fpScanner, ff, settings, licensesByLicenseID, licensesByVariantID, variantsByVariantID, licenseFamiliesByLicenseFamilyID, vslScanner, vslFamilyScanner);
        
        return worker.scanFiles();
    }
    
    // builds the Settings from the loaded properties, logging each value
    private Settings configureSettings(PropertiesConfiguration configProps) {
        Settings settings = new Settings();
        String hostname = null;
        try {
            // Falls back to the literal could_not_determine when the local host name cannot be
            // resolved.
            hostname = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            log.warn("Could not determine hostname. Setting to could_not_determine.");
            hostname = "could_not_determine";
        }
        settings.setLocalHostName(hostname);
        // Each property falls back to the default shown when it is absent; getInt, getDouble and
        // getBoolean fail when a value is present but cannot be converted.
        settings.setProcessName(configProps.getString("process-name", "lscand"));
        log.info("process name: " + settings.getProcessName());
        settings.setNumberOfThreads(configProps.getInt("number-of-threads", 4));
        log.info("number of threads: " + settings.getNumberOfThreads()); 

        // license db config
        settings.setLicenseDBSchema(configProps.getString("license-db-schema", "lscan2"));
        log.info("license db schema: " + settings.getLicenseDBSchema());
        settings.setLicenseDBHost(configProps.getString("license-db-host", "localhost"));
        log.info("license db host: " + settings.getLicenseDBHost());
        settings.setLicenseDBPort(configProps.getString("license-db-port", "5432"));
        log.info("license db port: " + settings.getLicenseDBPort());
        settings.setLicenseDBName(configProps.getString("license-db-name", "spider_db_lscan"));
        log.info("license db name: " + settings.getLicenseDBName());
        settings.setLicenseDBUsername(configProps.getString("license-db-username", "lscan_user"));
        log.info("license db username: " + settings.getLicenseDBUsername());
        settings.setLicenseDBPassword(configProps.getString("license-db-password", "lscan_user"));
        // Passwords are logged only as a mask, never as their value.
        log.info("license db password: ********");

        // results db config
        settings.setResultsDBSchema(configProps.getString("results-db-schema", "public"));
        log.info("results db schema: " + settings.getResultsDBSchema());
        settings.setResultsDBHost(configProps.getString("results-db-host", "localhost"));
        log.info("results db host: " + settings.getResultsDBHost());
        settings.setResultsDBPort(configProps.getString("results-db-port", "5432"));
        log.info("results db port: " + settings.getResultsDBPort());
        settings.setResultsDBName(configProps.getString("results-db-name", "lscan_batch_results"));
        log.info("results db name: " + settings.getResultsDBName());
        settings.setResultsDBUsername(configProps.getString("results-db-username", "blackduck"));
        log.info("results db username: " + settings.getResultsDBUsername());
        settings.setResultsDBPassword(configProps.getString("results-db-password", ""));
        log.info("results db password: ********");

        // misc config
        String maxFileSizeStr = configProps.getString("max-file-size", Long.toString(512000L));
        // Utils.humanReadableSizeToInt converts the configured text into the stored limit; the
        // default is written as the plain number 512000.
        settings.setMaxFileSize(Utils.humanReadableSizeToInt(maxFileSizeStr));
        log.info("ignoring files larger than " + settings.getMaxFileSize());
        
        settings.setSuppressBelow(configProps.getDouble("suppress-below", 50.0));
        log.info("suppressing matches below " + settings.getSuppressBelow() + "%");
        
        // With the default of Double.MAX_VALUE, no match percentage reaches the upper cap unless
        // the property is set.
        settings.setSuppressAbove(configProps.getDouble("suppress-above", Double.MAX_VALUE));
        log.info("suppressing matches above " + settings.getSuppressAbove() + "%");
        
        settings.setFpsForVariantWeight(configProps.getDouble("fps-for-variant-weight", 80.0));
        log.info("weighting ratio of fps found in scanned document for each variant, compared to maxumim number of fps that could have been found for that same variant: " + settings.getFpsForVariantWeight() + "% of match strength");
        settings.setLargestBucketSizeWeight(configProps.getDouble("largest-bucket-size-weight", 20.0));
        log.info("weighting ratio of fps found in a region of the scanned document for this variant compared to the count of fps from the variant in this region that had the largest number of matches: " + settings.getLargestBucketSizeWeight() + "% of match strength");
        // The two weights split match strength between them and must add up to exactly 100. The
        // defaults 80 and 20 pass, while 70 and 20 make the process exit with status 1; the test
        // is an exact double comparison.
        if (settings.getFpsForVariantWeight() + settings.getLargestBucketSizeWeight() != 100.0){
            log.error("fps-for-variant-weight + largest-bucket-size-weight != 100; quitting.");
            System.exit(1);
        }
        
        settings.setExitWhenNoMoreDownloadsToScan(configProps.getBoolean("exit-when-no-more-downloads-to-scan", false));
        log.info("exit when no more downloads to scan? " + settings.isExitWhenNoMoreDownloadsToScan());
        
        settings.setThresholdPriority(configProps.getInt("threshold-priority", 0));
        log.info("only scanning downloads above priority " + settings.getThresholdPriority());

        // -1 is the value stored when no version run id is configured.
        settings.setVersionRunID(configProps.getInt("version-run-id", -1));
        log.info("using version run id " + settings.getVersionRunID());
        
        settings.setRescanFailedScans(configProps.getBoolean("rescan-failed-scans", true));
        log.info("rescan failed scans? " + settings.isRescanFailedScans());

        settings.setScanGroupID(configProps.getInt("scan-group-id", 0));
        log.info("using scan group id " + settings.getScanGroupID());

        settings.setPidFileName(configProps.getString("pid-file-name", Conf.DEFAULT_PID_FILE_NAME));
        log.info("pid/lock file: " + settings.getPidFileName());

        settings.setRecordResultsToDB(configProps.getBoolean("record-results-to-db", true));
        log.info("record results to db? " + settings.isRecordResultsToDB());

        settings.setDeltaWiggleRoom(configProps.getInt("delta-wiggle-room", 700));
        log.info("delta wiggle room: " + settings.getDeltaWiggleRoom());

        settings.setDashboardable(configProps.getBoolean("dashboardable", false));
        log.info("result set small enough to be used by Morgan's dashboard tools? " + settings.isDashboardable());
        
        settings.setOverrideFPResultsWithVSLResults(configProps.getBoolean("override-fp-results-with-vsl-results", false));
        log.info("override FP scan results with VSL scan results in same region of file? " + settings.isOverrideFPResultsWithVSLResults());
        
        settings.setExpandMultiLicenseFinds(configProps.getBoolean("expand-multi-license-finds", true));
        log.info("expand multi-license finds into individual ids? " + settings.isExpandMultiLicenseFinds());
        
        return settings;
    }


    /**
     * Fetches one file row with its content by number through selectOne, which returns null when
     * no row matches and fails when more than one row matches. The session passed in is used, not
     * the field.
     */
    public FileHelper getFileFromDB(SqlSession mainSqlMap, long fileNumber) {
        FileHelper fh = null;
        try {
            fh = (FileHelper) mainSqlMap.selectOne("LicenseDB.selectFileAndFileContentFromFile905",
                    fileNumber);
            // commit(true) forces a commit even after this read-only query, which ends the
            // transaction after each load.
            mainSqlMap.commit(true);
        } catch (Exception e) {
            log.error("This is not good: ", e);
            DBUtils.rollbackAndReThrow(e, mainSqlMap);
        }
        return fh;
    }
    
    // reads all license families into memory
    public Map<Integer, LicenseFamilyBean> loadLicenseFamiliesByLicenseFamilyID(SqlSession mainSqlMap) {
        Map<Integer, LicenseFamilyBean> licenseFamiliesByLicenseFamilyID = null;
        try {
            // selectMap keys each returned bean by its licenseFamilyID property; when two rows
            // share an id, the later row replaces the earlier one.
            licenseFamiliesByLicenseFamilyID = mainSqlMap.selectMap("LicenseDB.selectAllLicenseFamilies",
                    null, "licenseFamilyID");
            mainSqlMap.commit(true);
        } catch (Exception e) {
            log.error("This is not good: ", e);
            DBUtils.rollbackAndReThrow(e, mainSqlMap);
        }
        // Callers get a read-only view that wraps the map, not a copy of it.
        return Collections.unmodifiableMap(licenseFamiliesByLicenseFamilyID);
    }
    
    // re-indexes the licenses by license id
    public Map<Integer, LicenseBean> makeLicensesByLicenseID(Map<Integer, LicenseBean> licensesByVariantID) {
        Map<Integer, LicenseBean> licensesByLicenseID = new HashMap<Integer, LicenseBean>();
        // Several variants can point to the same license, and they collapse to one key; the bean
        // kept is whichever one iteration reaches last. For example, variants 7 and 9 of license 3
        // leave a single entry under 3.
        for (Map.Entry<Integer, LicenseBean> m : licensesByVariantID.entrySet()) {
            licensesByLicenseID.put(m.getValue().getLicenseID(), m.getValue());
        }
        return Collections.unmodifiableMap(licensesByLicenseID);
    }

    // loads the required working fp table into RAM memory
    public Map<Long, Map<Integer, List<FingerprintBean>>> loadWorkingFingerprintsTable(SqlSession mainSqlMap) {
        Map<Long, Map<Integer, List<FingerprintBean>>> workingFingerprints = new HashMap<Long, Map<Integer, List<FingerprintBean>>>();
        // The handler fills this map in place as each row arrives from the query.
        WorkingFingerprintsRowHandler workingFPRowHandler = new WorkingFingerprintsRowHandler(workingFingerprints);

        try {
            mainSqlMap.select("LicenseDB.selectAllWorkingFingerprints", workingFPRowHandler);
            mainSqlMap.commit(true);
        } catch (Exception e) {
            log.error("This is not good: ", e);
            DBUtils.rollbackAndReThrow(e, mainSqlMap);
        }

        // make all our little maps and lists into unmodifiable maps/lists
        for (Map.Entry<Long, Map<Integer, List<FingerprintBean>>> e : workingFingerprints.entrySet()) {
            for (Map.Entry<Integer, List<FingerprintBean>> i : e.getValue().entrySet()) {
                List<FingerprintBean> readOnlyList = Collections.unmodifiableList(i.getValue());
                e.getValue().put(i.getKey(), readOnlyList);
            }
            Map<Integer, List<FingerprintBean>> readOnlyMap = Collections.unmodifiableMap(e.getValue());
            workingFingerprints.put(e.getKey(), readOnlyMap);
        }
        return Collections.unmodifiableMap(workingFingerprints);
    }

    // loads up Map<variantID, LicenseBean> into memory
    public Map<Integer, LicenseBean> loadLicensesByVariantID(SqlSession mainSqlMap) {
        // This handler builds its own map, which is read back through getLicensesByVariantID after
        // the query finishes.
        LicenseByVariantIDRowHandler lbvrh = new LicenseByVariantIDRowHandler();
        try {
            mainSqlMap.select("LicenseDB.selectAllLicensesByVariantID", lbvrh);
            mainSqlMap.commit(true);
        } catch (Exception e) {
            log.error("This is not good: ", e);
            DBUtils.rollbackAndReThrow(e, mainSqlMap);
        }
        return Collections.unmodifiableMap(lbvrh.getLicensesByVariantID());
    }

    // loads up Map<variantID, count of fps for variant> into memory
    public Map<Integer, Integer> loadNumberOfFingerprintsPerVariantID(SqlSession mainSqlMap) {
        Map<Integer, Integer> numberOfFingerprintsPerVariantID = new HashMap<Integer, Integer>();
        // The handler fills the map created just above in place during the select.
        NumberOfFingerprintsPerVariantIDRowHandler numberOfFingerprintsPerVariantIDRowHandler = new NumberOfFingerprintsPerVariantIDRowHandler(
                numberOfFingerprintsPerVariantID);
        try {
            mainSqlMap.select("LicenseDB.selectNumberOfWorkingFingerprintsPerVariantID",
                    numberOfFingerprintsPerVariantIDRowHandler);
            mainSqlMap.commit(true);
        } catch (Exception e) {
            log.error("This is not good: ", e);
            DBUtils.rollbackAndReThrow(e, mainSqlMap);
        }
        return Collections.unmodifiableMap(numberOfFingerprintsPerVariantID);
    }

    // loads up the Map<variantID, LicenseVariantBean> into memory, and returns
    // it
    public Map<Integer, LicenseVariantBean> loadVariantsByVariantID(SqlSession mainSqlMap) {
        Map<Integer, LicenseVariantBean> variantsByVariantID = null;
        try {
            // Keyed by each bean's licenseVariantID property.
            variantsByVariantID = mainSqlMap.selectMap("LicenseDB.selectAllVariants", null,
                    "licenseVariantID");
            mainSqlMap.commit(true);
        } catch (Exception e) {
            log.error("This is not good: ", e);
            DBUtils.rollbackAndReThrow(e, mainSqlMap);
        }
        // don't want anyone mucking with our loot!
        return Collections.unmodifiableMap(variantsByVariantID);
    }
    
    /**
     * Loads standard licenses keyed by their licenseID property, read-only like the other loaded
     * maps; scanFiles hands this map to neither the scanner nor the worker, so only its getter
     * exposes it.
     */
    public Map<Integer, StandardLicenseBean> loadStandardLicensesByLicenseID(SqlSession mainSqlMap) {
        Map<Integer, StandardLicenseBean> standardLicensesByLicenseID = null;
        try {
            standardLicensesByLicenseID = mainSqlMap.selectMap("LicenseDB.selectAllStandardLicensesByLicenseID", null,
                    "licenseID");
            mainSqlMap.commit(true);
        } catch (Exception e) {
            log.error("This is not good: ", e);
            DBUtils.rollbackAndReThrow(e, mainSqlMap);
        }
        // don't want anyone mucking with our loot!
        return Collections.unmodifiableMap(standardLicensesByLicenseID);
    }

    /**
     * These getters return the read-only maps stored by loadDatabase, or null before it runs.
     */
    public Map<Integer, LicenseVariantBean> getVariantsByVariantID() {
        return variantsByVariantID;
    }

    public Map<Integer, LicenseBean> getLicensesByVariantID() {
        return licensesByVariantID;
    }

    public Map<Integer, LicenseBean> getLicensesByLicenseID() {
        return licensesByLicenseID;
    }

    public Map<Integer, LicenseFamilyBean> getLicenseFamiliesByLicenseFamilyID() {
        return licenseFamiliesByLicenseFamilyID;
    }

    public Map<Integer, Integer> getNumberOfFingerprintsPerVariantID() {
        return numberOfFingerprintsPerVariantID;
    }

    public Map<Integer, StandardLicenseBean> getStandardLicensesByLicenseID() {
        return standardLicensesByLicenseID;
    }

    public Settings getSettings() {
        return settings;
    }

}
