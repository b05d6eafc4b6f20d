/*
 * Loads the license database once per class loader into static, shared maps and lists, and
 * configures the scan settings along the way. Each instance then builds its own VSL and VSL family
 * scanners from copies of the loaded VSL beans, and wires them as listeners into a fingerprint
 * scanner that shares the static maps. scanOneFile runs one file through a new worker that uses
 * this instance's scanners and returns that worker's result. No scan can start until the static
 * initializer has finished loading.
 */
package com.garnorio.licensescanner;

import com.garnorio.licensescanner.beans.hub.FileContentsBean;
import com.garnorio.licensescanner.beans.pojo.DldResultsBean;
import com.garnorio.licensescanner.beans.pojo.FingerprintBean;
import com.garnorio.licensescanner.beans.pojo.LicenseBean;
import com.garnorio.licensescanner.beans.pojo.LicenseFamilyBean;
import com.garnorio.licensescanner.beans.pojo.LicenseVariantBean;
import com.garnorio.licensescanner.beans.pojo.VSLBean;
import com.garnorio.licensescanner.beans.pojo.VSLFamilyBean;
import com.garnorio.licensescanner.conf.Settings;
import com.garnorio.licensescanner.dao.LicenseDaoPostgresImpl;
import com.garnorio.licensescanner.filefeeder.FileHelper;
import com.garnorio.licensescanner.scanner.CharacterListener;
import com.garnorio.licensescanner.scanner.CoalescingFingerprintScanner;
import com.garnorio.licensescanner.scanner.VSLFamilyScanner;
import com.garnorio.licensescanner.scanner.VSLScanner;
import com.garnorio.licensescanner.util.DBUtils;
import com.garnorio.licensescanner.worker.OneTimeWorker;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.SqlSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Only the scanner fields belong to an instance; static fields are never part of Java
 * serialization, so a deserialized copy relies on this class's own static load.
 */
public class LScanContainer implements Serializable {
    private static final long serialVersionUID = -4359163771698352917L;
    private static Logger log = LoggerFactory.getLogger(LScanContainer.class);

    private static final String FLLD_SCHEMA_NAME = "flld_2012_09_10_11_14";
    private static final String PG_HOSTNAME = "license-db.example";
    private static final String PG_PORT = "5432";
    private static final String PG_DB_NAME = "kb_spider";
    private static final String PG_USER_NAME = "lscan_user";
    private static final String PG_DEFAULT_PWD = "";
    /**
     * Read once, during class initialization, so the property must be set, for example with -D on
     * the command line, before the class is first loaded.
     */
    private static final String PG_PWD_PROPS_KEY = "blackduck.kb.lscan_container.pg.pwd";

    /**
     * Static loads that every instance shares; they are filled in the initializer below and are
     * not reloaded afterwards.
     */
    private final static Map<Long, Map<Integer, List<FingerprintBean>>> workingFingerprints;
    private static final Map<Integer, LicenseVariantBean> variantsByVariantID;
    private static final Map<Integer, LicenseBean> licensesByVariantID;
    private static final Map<Integer, LicenseBean> licensesByLicenseID;
    private static final Map<Integer, LicenseFamilyBean> licenseFamiliesByLicenseFamilyID;
    private static final Map<Integer, Integer> numberOfFingerprintsPerVariantID;
    private static final List<VSLBean> vsls;
    private static final List<VSLFamilyBean> vslFams;
    private static final Settings settings;
    /**
     * Per-instance scanners, built in setupScanner and passed to each worker in scanOneFile.
     */
    private CoalescingFingerprintScanner fpScanner;
    private VSLScanner vslScanner;
    private VSLFamilyScanner vslFamilyScanner;

    static {
        // look up the PG password from a JVM system property, or use the default, possibly empty password:
        String pwdStr = System.getProperty(PG_PWD_PROPS_KEY, PG_DEFAULT_PWD);
        // licensescanner settings:
        settings = new Settings();
        settings.setProcessName("LScanContainer");
        log.info("process name: {}", settings.getProcessName());
        settings.setLicenseDBSchema(FLLD_SCHEMA_NAME);
        settings.setLicenseDBHost(PG_HOSTNAME);
        settings.setLicenseDBPort(PG_PORT);
        settings.setLicenseDBName(PG_DB_NAME);
        settings.setLicenseDBUsername(PG_USER_NAME);
        settings.setLicenseDBPassword(pwdStr); // MUST USE THE JVM PARAM: -Dblackduck.kb.lscan_container.pg.pwd=<PASSWORD_HERE> to avoid putting the password in a string constant in code
        settings.setVersionRunID(254);
        log.info("using version run id {}", settings.getVersionRunID());
        // Gives 512 * 1000 = 512,000.
        settings.setMaxFileSize(512 * 1000);
        log.info("ignoring files larger than " + settings.getMaxFileSize());
        settings.setSuppressBelow(50.);
        log.info("suppressing matches below " + settings.getSuppressBelow() + "%");
        // Double.MAX_VALUE makes the upper bound effectively unreachable, so only the lower 50%
        // threshold suppresses matches.
        settings.setSuppressAbove(Double.MAX_VALUE);
        log.info("suppressing matches above " + settings.getSuppressAbove() + "%");
        settings.setFpsForVariantWeight(80.);
        log.info("weighting ratio of fps found in scanned document for each variant, compared to maximum number of fps that could have been found for that same variant: " +
                settings.getFpsForVariantWeight() + "% of match strength");
        settings.setLargestBucketSizeWeight(20.);
        log.info("weighting ratio of fps found in a region of the scanned document for this variant compared to the count of fps from the variant in this region that had the largest number of matches: " +
                settings.getLargestBucketSizeWeight() + "% of match strength");

        // The two weights split match strength between them and must add up to exactly 100. With
        // 80 and 20 the sum is 100 and loading continues. A throw here fails class initialization,
        // and later uses of the class then fail with NoClassDefFoundError.
        if ((settings.getFpsForVariantWeight() + settings.getLargestBucketSizeWeight()) != 100.) {
            String msgStr = "fps-for-variant-weight + largest-bucket-size-weight != 100; quitting.";
            log.error(msgStr);
            throw new RuntimeException(msgStr);
        }
        settings.setShowIndividualFileMatches(true);
        log.info("show individual file matches? " + settings.isShowIndividualFileMatches());
        settings.setShowAlternateMatches(false);
        log.info("show alternate file matches? " + settings.isShowAlternateMatches());
        settings.setShowSummary(false);
        log.info("show summary? " + settings.isShowSummary());
        settings.setDeltaWiggleRoom(700);
        log.info("delta wiggle room: " + settings.getDeltaWiggleRoom());
        // False keeps fingerprint results even where a VSL result falls in the same region of the
        // file.
        settings.setOverrideFPResultsWithVSLResults(false);
        log.info("override FP scan results with VSL scan results in same region of file? {}", settings.isOverrideFPResultsWithVSLResults());
        settings.setExpandMultiLicenseFinds(true);
        log.info("expand multi-license finds into individual ids? {}", settings.isExpandMultiLicenseFinds());
        // use our own sqlmap config file:
        settings.setDaemonSqlMapConfigFile("mybatis/mybatis-config.xml");
        log.info("daemon sqlMap config file: {}", settings.getDaemonSqlMapConfigFile());

        // create the sqlSession object from the config file:
        final SqlSession mainSqlMap = DBUtils.initLicenseSQLMap(settings, "mybatis/mybatis-config.xml");
        LicenseDaoPostgresImpl licenseDao = new LicenseDaoPostgresImpl(mainSqlMap);

        // static load into memory:
        log.info("## Statically loading the license DB into memory...");
        workingFingerprints = licenseDao.loadWorkingFingerprintsTable();
        vsls = licenseDao.loadVSLs(settings);
        vslFams = licenseDao.loadVSLFamilies(settings);
        // licensesByVariantID must be loaded before the next line, because the license-ID index is
        // built from it.
        variantsByVariantID = licenseDao.loadVariantsByVariantID();
        licensesByVariantID = licenseDao.loadLicensesByVariantID();
        licensesByLicenseID = makeLicensesByLicenseID(licensesByVariantID);
        licenseFamiliesByLicenseFamilyID = licenseDao.loadLicenseFamiliesByLicenseFamilyID();
        numberOfFingerprintsPerVariantID = licenseDao.loadNumberOfFingerprintsPerVariantID();
        // The session is closed once loading is done; from then on, setupScanner and scanOneFile
        // use only the in-memory data.
        licenseDao.getLicenseDbSqlMap().close();
        log.info("Done statically loading the license DB into memory.");
    }

    public Map<Long, Map<Integer, List<FingerprintBean>>> getWorkingFingerprints() {
        return workingFingerprints;
    }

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

    public CoalescingFingerprintScanner getFpScanner() {
        return fpScanner;
    }

    public Settings getSettings() {
        return settings;
    }

    public VSLScanner getVslScanner() {
        return vslScanner;
    }

    public void setVslScanner(final VSLScanner vslScanner) {
        this.vslScanner = vslScanner;
    }

    public VSLFamilyScanner getVslFamilyScanner() {
        return vslFamilyScanner;
    }

    public void setVslFamilyScanner(VSLFamilyScanner vslFamilyScanner) {
        this.vslFamilyScanner = vslFamilyScanner;
    }

    /**
     * Class initialization, and with it the database load, completes before this constructor first
     * runs, so setupScanner always sees filled static data.
     */
    public LScanContainer() throws IOException {
        setupScanner();
    }

    /**
     * Re-keys the same beans by their license ID. When several variants share a license, for
     * example variants 7 and 9 both pointing to license 3, they collapse into one entry under key
     * 3. If the beans differ, which one is kept depends on HashMap iteration order. The result is
     * an unmodifiable view, and a null value in the input throws NullPointerException.
     */
    public static Map<Integer, LicenseBean> makeLicensesByLicenseID(Map<Integer, LicenseBean> licensesByVariantID) {
        Map<Integer, LicenseBean> licensesByLicenseID = new HashMap<Integer, LicenseBean>();
        for (Map.Entry<Integer, LicenseBean> m : licensesByVariantID.entrySet()) {
            licensesByLicenseID.put(m.getValue().getLicenseID(), m.getValue());
        }
        return Collections.unmodifiableMap(licensesByLicenseID);
    }

    /**
     * Builds this instance's VSL, VSL family and fingerprint scanners from copies of the statically loaded data.
     */
    private void setupScanner() {
        // scanners:
        log.debug("Starting scanner setup...");
        List<CharacterListener> vslScanners = new ArrayList<CharacterListener>();
        // The static VSL beans are copied here, while the fingerprint maps further down are shared
        // rather than copied.
        List<VSLBean> vslListCopy = new ArrayList<VSLBean>();
        log.debug("Copying VSLBeans...");
        for (VSLBean vsl : vsls) {
            // create a copy so that the VSLScanner instance has its own data:
            VSLBean vslBeanCopy = new VSLBean(vsl);
            vslListCopy.add(vslBeanCopy);
        }
        log.debug("Creating new VSLScanner...");
        this.vslScanner = new VSLScanner(this.settings, vslListCopy);
        log.debug("Done creating new VSLScanner.");
        List<VSLFamilyBean> vslFamilyListCopy = new ArrayList<VSLFamilyBean>();
        log.debug("Copying VSLFamilyBeans...");
        for (VSLFamilyBean vslFam : vslFams) {
            // Copied for the same reason as the VSL beans above.
            vslFamilyListCopy.add(new VSLFamilyBean(vslFam));
        }
        log.debug("Creating new VSLFamilyScanner...");
        this.vslFamilyScanner = new VSLFamilyScanner(settings, vslFamilyListCopy);
        log.debug("Done creating new VSLFamilyScanner...");
        // Both scanners are added only after they are built. The same objects stay in the fields,
        // so the fingerprint scanner and the worker in scanOneFile use identical scanner
        // instances.
        vslScanners.add(this.vslScanner);
        vslScanners.add(this.vslFamilyScanner);
        log.debug("Creating new CoalescingFingerprintScanner...");
        // Receives the static maps themselves, so every instance's fingerprint scanner reads the
        // same fingerprint and variant data.
        fpScanner = new CoalescingFingerprintScanner(workingFingerprints, licensesByVariantID,
                variantsByVariantID, numberOfFingerprintsPerVariantID,
                vslScanners,
                settings);
        log.debug("Done creating new CoalescingFingerprintScanner.");
        log.debug("Done scanner setup.");
    }

    /**
     * Each call builds a new worker but reuses this instance's fingerprint, VSL and VSL family
     * scanners. The license lookups it passes are the shared static maps.
     */
    public DldResultsBean scanOneFile(final FileContentsBean contentsBean) {
        DldResultsBean resBean = null;
        log.info("FLLD scanning file sha1 {}, URI: {}...", contentsBean.getFileSha1(), contentsBean.getFileUri());
        // Empty contents return null without creating a worker, so callers must handle a null
        // result. A null content array would throw NullPointerException here instead.
        if (contentsBean.getContents().length == 0) {
            log.warn("Zero-length file");
            return null;
        }
        // create a worker that gets the results given a file URI and a byte array:
        OneTimeWorker worker = new OneTimeWorker(fpScanner, null, settings, licensesByLicenseID, licensesByVariantID, variantsByVariantID, licenseFamiliesByLicenseFamilyID,
                vslScanner, vslFamilyScanner);
        // the FileHelper is used here just as a data-passing vehicle:
        FileHelper fh = new FileHelper(contentsBean.getFileUri(), contentsBean.getContents(), 0);
        // run FLLD and get the result:
        resBean = worker.processOneFileAndGetResults(fh);
        return resBean;
    }

}
