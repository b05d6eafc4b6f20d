/*
 * Scans one asset's bytes for licenses. apply reads the whole content into memory and wraps it in
 * a FileHelper named by the path's URI string. It then passes that to a new OneTimeWorker built
 * from the lookup maps, settings and scanners held since construction. The worker's DldResultsBean
 * is returned unchanged, and I/O failures become DldException.
 */
package com.garnorio.licensescanner.scanframework;

import com.garnorio.licensescanner.beans.pojo.DldResultsBean;
import com.garnorio.licensescanner.beans.pojo.LicenseBean;
import com.garnorio.licensescanner.beans.pojo.LicenseFamilyBean;
import com.garnorio.licensescanner.beans.pojo.LicenseVariantBean;
import com.garnorio.licensescanner.conf.Settings;
import com.garnorio.licensescanner.exception.DldException;
import com.garnorio.licensescanner.filefeeder.FileHelper;
import com.garnorio.licensescanner.scanner.CoalescingFingerprintScanner;
import com.garnorio.licensescanner.scanner.VSLFamilyScanner;
import com.garnorio.licensescanner.scanner.VSLScanner;
import com.garnorio.licensescanner.worker.OneTimeWorker;
import com.garnorio.scan.AssetHandler;
import com.garnorio.scan.AssetHandlingException;
import com.garnorio.scan.AssetMetadata;
import com.google.common.io.ByteSource;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class FileHandler implements AssetHandler.Key<DldResultsBean>, AssetHandler<DldResultsBean> {
    private final Logger log = LoggerFactory.getLogger(this.getClass());

    /**
     * The maps and scanners below are kept by reference and passed into every OneTimeWorker that
     * apply creates, so all scanned files share them.
     */
    private final Map<Integer, LicenseVariantBean> variantsByVariantID;

    private final Map<Integer, LicenseBean> licensesByVariantID;

    private final Map<Integer, LicenseBean> licensesByLicenseID;

    private final Map<Integer, LicenseFamilyBean> licenseFamiliesByLicenseFamilyID;

    private final Map<Integer, Integer> numberOfFingerprintsPerVariantID;

    private final CoalescingFingerprintScanner fpScanner;

    private final Settings settings;

    private final VSLScanner vslScanner;

    private final VSLFamilyScanner vslFamilyScanner;

    /**
     * Stores each argument as given, with no copying or null checks.
     */
    public FileHandler(Map<Integer, LicenseVariantBean> variantsByVariantID, Map<Integer, LicenseBean> licensesByVariantID, Map<Integer, LicenseBean> licensesByLicenseID, Map<Integer, LicenseFamilyBean> licenseFamiliesByLicenseFamilyID, Map<Integer, Integer> numberOfFingerprintsPerVariantID, Settings settings,
            CoalescingFingerprintScanner fpScanner, VSLScanner vslScanner, VSLFamilyScanner vslFamilyScanner) {

        this.variantsByVariantID = variantsByVariantID;
        this.licensesByVariantID = licensesByVariantID;
        this.licensesByLicenseID = licensesByLicenseID;
        this.licenseFamiliesByLicenseFamilyID = licenseFamiliesByLicenseFamilyID;
        this.numberOfFingerprintsPerVariantID = numberOfFingerprintsPerVariantID;
        this.settings = settings;
        this.fpScanner = fpScanner;
        this.vslScanner = vslScanner;
        this.vslFamilyScanner = vslFamilyScanner;
    }

    public void resetCounter() {

    }

    public String name() {
        return "FileHandler";
    }

    @Override
    public DldResultsBean apply(Path path, AssetMetadata metadata, ByteSource content) throws AssetHandlingException {
        DldResultsBean resBean = null;
        // The URI string names the file in the log, in the FileHelper and in the exception
        // message.
        String fileUriStr = path.toUri().toString();

        log.info("Applying file '{}')", fileUriStr);

        try {
            // OneTimeWorker does the actual license analysis of the file;
            // no external file writer is passed to it here.
            OneTimeWorker worker = new OneTimeWorker(fpScanner, null, settings, licensesByLicenseID, licensesByVariantID, variantsByVariantID, licenseFamiliesByLicenseFamilyID, vslScanner, vslFamilyScanner);

            // The whole asset is loaded as one byte array, so memory use grows with file size.
            byte[] contents = content.read();

            FileHelper fh = new FileHelper(fileUriStr, contents, 0L);

            resBean = worker.processOneFileAndGetResults(fh);

            return resBean;
        } catch (IOException e) {
            // Any IOException from the try block is rethrown as DldException, with the file's URI
            // in the message and the original exception kept as the cause.
            throw new DldException("Unable to DLD scan file: " + fileUriStr, e);
        }
    }
}
