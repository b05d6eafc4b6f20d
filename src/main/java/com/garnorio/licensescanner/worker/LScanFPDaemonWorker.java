package com.garnorio.licensescanner.worker;

import com.garnorio.licensescanner.beans.pojo.FingerprintBean;
import com.garnorio.licensescanner.beans.pojo.LScanFPDaemonSettings;
import com.garnorio.licensescanner.beans.pojo.LicenseVariantBean;
import com.garnorio.licensescanner.fingerprinter.LicenseFilter;
import com.garnorio.licensescanner.fingerprinter.LicenseFingerprinter;
import com.garnorio.licensescanner.util.DBUtils;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.ibatis.session.SqlSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fingerprints license variants that have none yet and stores the fingerprints in the license
 * database.
 */
public class LScanFPDaemonWorker {

    /**
     * Logging instance. Use slf4j
     */
    private Logger log = LoggerFactory.getLogger(LScanFPDaemonWorker.class);

    /**
     * SqlSession
     */
    private SqlSession sqlMap = null;

    private LScanFPDaemonSettings settings = null;

    public LScanFPDaemonWorker(LScanFPDaemonSettings settings, SqlSession mainLicenseSQLMap) {
        this.settings = settings;
        this.sqlMap = mainLicenseSQLMap;
    }

    public void run() {
        // Passes repeat every 300 seconds until the settings ask to exit after one pass.
        while (true) {
            fingerprintUnFingerprintedVariants();
            if (settings.isExitAfterOnePass()) {
                log.info("Done.");
                return;
            } else {
                log.info("Waiting 300 seconds before checking to see if there are more unfingerprinted variants...");
                pause(300);
            }
        }
    }

    /**
     * Gets a list of all unfingerprinted variants, then iterates through them,
     * putting fingerprints into the DB.
     */
    private void fingerprintUnFingerprintedVariants() {
        List<LicenseVariantBean> unfingerprintedVariants = null;

        // Get a list of all unfingerprinted variants
        try {
            unfingerprintedVariants = sqlMap.selectList("LicenseDB.selectUnfingerprintedVariants");
            // The select is committed before any variant is marked, so each variant below runs in
            // its own transaction.
            sqlMap.commit(true);
        } catch (Exception e) {
            log.error("This is not good: ", e);
            DBUtils.rollbackAndReThrow(e, sqlMap);
        }

        // Check to see if there is anything to do
        if (unfingerprintedVariants == null || unfingerprintedVariants.isEmpty()) {
            log.trace("Nothing to fingerprint.");
            return;
        }

        // Fingerprint each unfingerprinted variant one at a time.

        for (LicenseVariantBean variant : unfingerprintedVariants) {
            log.info("About to fingerprint license_variant_id {} for license_id {}", variant.getLicenseVariantID(), variant.getLicenseID());

            try {
                // Mark this variant as being fingerprinted
                int rowsUpdated = sqlMap.update("LicenseDB.markVariantAsBeingFingerprinted", variant);

                // If we were unable to mark it as being fingerprinted, log it,
                // roll back and skip it
                if (rowsUpdated == 0) {
                    log.info("Looks like license_variant_id {} has already been fingerprinted. Skipping.", variant.getLicenseVariantID());
                    sqlMap.rollback(true);
                    // This skips only this variant; the variants after it are still processed in
                    // this pass.
                    continue;
                }

                // Insert the fingerprints for this variant
                insertFingerprints(variant);

                // Update the working fingerprints
                log.info("Updating working fingerprints table...");
                // The working fingerprints are rebuilt only after this variant's fingerprints are
                // inserted, in the same transaction.
                sqlMap.update("LicenseDB.createWorkingFingerprintsForLicenseVariant", variant);
                log.info("...done.");

                // Mark this variant as successfully having its fingerprints entered into the database
                rowsUpdated = sqlMap.update("LicenseDB.markVariantAsSuccessfullyFingerprinted", variant);

                // A zero here rolls back the fingerprints just inserted, so a variant is never
                // left half recorded.
                if (rowsUpdated == 0) {
                    log.info("Looks like license_variant_id {} has already been fingerprinted. Skipping.", variant.getLicenseVariantID());
                    sqlMap.rollback(true);
                    continue;
                }

                // The mark, the fingerprints and the working rows for one variant are committed
                // together.
                sqlMap.commit(true);
            } catch (Exception e) {
                log.error("This is not good: ", e);
                DBUtils.rollbackAndReThrow(e, sqlMap);
            }

        }
    }

    /**
     * Sleep for a given number of seconds.
     * 
     * @param howLong
     *            The number of seconds to pause
     */
    private void pause(int howLong) {
        try {
            TimeUnit.SECONDS.sleep(howLong);
        } catch (InterruptedException e) {
            Thread t = Thread.currentThread();
            // An interrupt only shortens the wait; the loop in run() goes on.
            log.info("Thread (ID: {} / Name: {}) has been interrupted. Doing nothing.", t.getId(), t.getName());
        }
    }

    /**
     * Fingerprints the variant's content and inserts the fingerprints into the
     * database.
     * 
     * @param variant
     * @throws SQLException
     * @throws IOException
     */
    private void insertFingerprints(LicenseVariantBean variant) throws SQLException, IOException {
        // Create a Reader that will be used to read in the variant
        Reader srdr = new StringReader(variant.getContent());
        LicenseFilter filter = null;

        // Create our LicenseFilter. This will be the first of several chained
        // filters that will modify the variant's content
        filter = new LicenseFilter(srdr);

        log.info("Fingerprinting {} for license_id {}", variant.getLicenseVariantID(), variant.getLicenseID());
        LicenseFingerprinter fingerprinter = null;
        // Get the chunks (fingerprints)
        fingerprinter = new LicenseFingerprinter(filter, 32);
        List<FingerprintBean> fingerprints = fingerprinter.getFingerprintBeans();
        log.info("done");

        // Put the fingerprints in the database
        log.info("putting {}'s fingerprints into db...", variant.getName());

        for (FingerprintBean fp : fingerprints) {
            // Get a new fingerprintID
            Integer fingerprintID = ((Integer) sqlMap.selectOne("LicenseDB.selectNextFingerprintID"));
            // Set the fingerprintID for the current fingerprint
            fp.setFingerprintID(fingerprintID);
            // Set the variantID for the current fingerprint
            fp.setLicenseVariantID(variant.getLicenseVariantID());

            // Insert the current fingerprint
            sqlMap.insert("LicenseDB.insertFingerprint", fp);
        }
        log.info("...done");
    }

}
