/*
 * Pulls files from the feeder one at a time until it returns null, and for each file runs the
 * fingerprint scan, reads the matches found by the VSL and VSL family scanners, keeps only the
 * largest of overlapping VSL hits and groups everything into regions. Each region's matches are
 * turned into a RegionMatchBean, and the per-file list is stored under the file's path. Every
 * match also bumps a count in one of three summary maps. All of these maps build up across every
 * file of the run, and scanFiles hands them to the returned UberResultsBean at the end.
 */
package com.garnorio.licensescanner.worker;

import com.garnorio.licensescanner.beans.pojo.BucketMatch;
import com.garnorio.licensescanner.beans.pojo.LicenseBean;
import com.garnorio.licensescanner.beans.pojo.LicenseFamilyBean;
import com.garnorio.licensescanner.beans.pojo.LicenseVariantBean;
import com.garnorio.licensescanner.beans.pojo.MatchedVariantBean;
import com.garnorio.licensescanner.beans.pojo.Region;
import com.garnorio.licensescanner.beans.pojo.RegionMatchBean;
import com.garnorio.licensescanner.beans.pojo.Regionable;
import com.garnorio.licensescanner.beans.pojo.SummaryMatchedVariant;
import com.garnorio.licensescanner.beans.pojo.UberResultsBean;
import com.garnorio.licensescanner.beans.pojo.VSLBean;
import com.garnorio.licensescanner.beans.pojo.VSLFamilyBean;
import com.garnorio.licensescanner.conf.Settings;
import com.garnorio.licensescanner.filefeeder.FileHelper;
import com.garnorio.licensescanner.filefeeder.OneTimeFileListFeeder;
import com.garnorio.licensescanner.scanner.CoalescingFingerprintScanner;
import com.garnorio.licensescanner.scanner.VSLFamilyScanner;
import com.garnorio.licensescanner.scanner.VSLScanner;
import com.garnorio.licensescanner.util.LScanUtils;
import com.garnorio.licensescanner.util.VSLUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scans the files of a one-time file list for licenses.
 */
public class OneTimeListWorker {

    /**
     * Logging instance. Use slf4j
     */
    private Logger log = LoggerFactory.getLogger(OneTimeListWorker.class);

    /**
     * The fingerprint scanner we will be using.
     */
    private CoalescingFingerprintScanner fpScanner;

    /**
     * The filefeeder used to feed files to be scanned
     */
    private OneTimeFileListFeeder ff;

    /**
     * The settings
     */
    private Settings settings;

    /**
     * Summary of matches, keeps overall count
     */
    private Map<SummaryMatchedVariant, Integer> summary = new HashMap<SummaryMatchedVariant, Integer>();

    /**
     * Counts of VSL matches, keyed by license ID and license name, filled by the
     * MatchedVariantBean overload of addToSummary.
     */
    private Map<SummaryMatchedVariant, Integer> vslSummary = new HashMap<SummaryMatchedVariant, Integer>();

    /**
     * Counts of VSL family matches, keyed by license family ID and family name.
     */
    private Map<SummaryMatchedVariant, Integer> vslFamilySummary = new HashMap<SummaryMatchedVariant, Integer>();

    /**
     * The Map of all Licenses keyed by license_id
     */
    private Map<Integer, LicenseBean> licensesByLicenseID = null;

    /**
     * The Map of all Licenses keyed by variant_id
     */
    private Map<Integer, LicenseBean> licensesByVariantID = null;

    /**
     * Used only by printMatch to show the variant name beside the license name.
     */
    private Map<Integer, LicenseVariantBean> variantsByVariantID = null;

    /**
     * Looked up for every VSL family match to get the family name; a family ID missing here throws
     * a NullPointerException when logAndStoreMatches calls getName on the result.
     */
    private Map<Integer, LicenseFamilyBean> licenseFamiliesByLicenseFamilyID = null;

    /**
     * Its found set is read in processFile right after the fingerprint scan of the same file.
     */
    private VSLScanner vslScanner = null;

    private VSLFamilyScanner vslFamilyScanner = null;

    /**
     * Region matches per scanned file path. Only files with at least one region get an entry, and
     * a path seen twice keeps only its last list.
     */
    private Map<String, List<RegionMatchBean>> fileResults = new HashMap<String, List<RegionMatchBean>>();

    /**
     * Constructor
     * 
     * @param fpScanner
     *            scanner.
     * @param ff
     *            the file feeder
     * @param settings
     */
    public OneTimeListWorker(CoalescingFingerprintScanner fpScanner, OneTimeFileListFeeder ff, Settings settings, Map<Integer, LicenseBean> licensesByLicenseID,
            Map<Integer, LicenseBean> licensesByVariantID, Map<Integer, LicenseVariantBean> variantsByVariantID, Map<Integer, LicenseFamilyBean> licenseFamiliesByLicenseFamilyID,
            VSLScanner vslScanner, VSLFamilyScanner vslFamilyScanner) {
        super();
        this.fpScanner = fpScanner;
        this.ff = ff;
        this.settings = settings;
        this.licensesByLicenseID = licensesByLicenseID;
        this.licensesByVariantID = licensesByVariantID;
        this.variantsByVariantID = variantsByVariantID;
        this.licenseFamiliesByLicenseFamilyID = licenseFamiliesByLicenseFamilyID;
        this.vslScanner = vslScanner;
        this.vslFamilyScanner = vslFamilyScanner;
    }

    /**
     * Scan the files...
     */
    public UberResultsBean scanFiles() {
        // The loop relies on the feeder returning null once it is exhausted; an empty list gives a
        // result with empty maps.
        FileHelper fh = ff.next();

        while (fh != null) {

            processFile(fh);

            fh = ff.next();
        }

        // The result is given the worker's own accumulated maps, so it reflects every file scanned
        // by this instance.
        UberResultsBean urb = new UberResultsBean();
        urb.setFileResults(fileResults);
        urb.setSummary(summary);
        urb.setVslSummary(vslSummary);
        urb.setVslFamilySummary(vslFamilySummary);
        return urb;
    }

    /**
     * Process the given file. That is, let's see if we can find anything
     * interesting in it.
     * 
     * @param fh
     */
    private void processFile(FileHelper fh) {

        Set<VSLBean> foundVSLBeans = null;
        Set<VSLFamilyBean> foundVSLFamilyBeans = null;

        List<List<BucketMatch>> sortedFingerprintRegions = fpScanner.scanFileForLicenses(fh);

        // These sets are read only after scanFileForLicenses has run on this file, so this call
        // order must be kept.
        foundVSLBeans = vslScanner.getFoundVSLBeans();
        foundVSLFamilyBeans = vslFamilyScanner.getFoundVSLFamilyBeans();

        // Overlaps are reduced before regions are built, so organizeIntoRegions and the summary
        // counts see only the retained VSL and VSL family hits.
        foundVSLBeans = VSLUtils.retainOnlyLargestOverlappingVSLs(foundVSLBeans);
        foundVSLFamilyBeans = VSLUtils.retainOnlyLargestOverlappingVSLFams(foundVSLFamilyBeans);

        List<Region> regions = LScanUtils.organizeIntoRegions(sortedFingerprintRegions, foundVSLBeans, foundVSLFamilyBeans);

        logAndStoreMatches(fh, regions, sortedFingerprintRegions);

    }

    /**
     * Logs and caches the matches.
     * 
     * @param fh
     * @param regions
     * @param sortedFingerprintRegions
     */
    private void logAndStoreMatches(FileHelper fh, List<Region> regions, List<List<BucketMatch>> sortedFingerprintRegions) {

        // A file with no regions returns here, so it never appears in fileResults and adds nothing
        // to any summary.
        if (regions == null || regions.isEmpty()) {
            // Nothing to see here, move along...
            return;
        }

        List<RegionMatchBean> rmbList = new ArrayList<RegionMatchBean>();

        log.debug(" ");
        log.debug("=============== FILE: {}", fh.getPath());

        for (Region region : regions) {

            // One RegionMatchBean is added per region, even if none of its regionables is of the
            // three types checked below.
            RegionMatchBean rmb = new RegionMatchBean();

            log.debug(" ");
            log.debug("========= REGION: " + region.getRegion() + " (from byte " + region.getStartByte() + " to " + region.getEndByte() + ")");

            for (Regionable regionable : region.getRegionables()) {

                // The three type checks are independent ifs rather than else-ifs, so an object
                // matching more than one type is recorded under each.
                if (regionable instanceof VSLFamilyBean) {

                    VSLFamilyBean foundVSLFamilyBean = (VSLFamilyBean) regionable;
                    log.debug("VSL FAMILY MATCH: " + licenseFamiliesByLicenseFamilyID.get(foundVSLFamilyBean.getLicenseFamilyID()).getName() + ", actual vsl text: \""
                            + new String(foundVSLFamilyBean.getVsl()) + "\" from byte " + foundVSLFamilyBean.getStartByte() + " to " + foundVSLFamilyBean.getEndByte());

                    // Store the result
                    MatchedVariantBean mv = new MatchedVariantBean();
                    // A family match stores the family ID and the family name, and is counted in
                    // vslFamilySummary rather than the license summaries.
                    mv.setLicenseFamilyID(foundVSLFamilyBean.getLicenseFamilyID());
                    mv.setLicenseName(licenseFamiliesByLicenseFamilyID.get(foundVSLFamilyBean.getLicenseFamilyID()).getName());
                    addToSummary(vslFamilySummary, mv);
                    rmb.addVslFam(mv);

                }

                if (regionable instanceof VSLBean) {
                    VSLBean foundVSLBean = (VSLBean) regionable;
                    log.trace(fh.getPath() + " --> foundVSLBean.getLicenseID() " + foundVSLBean.getLicenseID());
                    log.trace(fh.getPath() + " --> licensesByLicenseID.get(foundVSLBean.getLicenseID()) " + licensesByLicenseID.get(foundVSLBean.getLicenseID()));
                    log.debug("VSL MATCH: " + licensesByLicenseID.get(foundVSLBean.getLicenseID()).getName() + " actual vsl text: \"" + new String(foundVSLBean.getVsl())
                            + "\" from byte " + foundVSLBean.getStartByte() + " to " + foundVSLBean.getEndByte());

                    // Store the result
                    MatchedVariantBean mv = new MatchedVariantBean();
                    mv.setLicenseID(foundVSLBean.getLicenseID());
                    mv.setLicenseName(licensesByLicenseID.get(foundVSLBean.getLicenseID()).getName());
                    addToSummary(vslSummary, mv);
                    rmb.addVsl(mv);
                }

                if (regionable instanceof BucketMatch) {
                    BucketMatch bucketMatch = (BucketMatch) regionable;

                    // The bucket match comes without a license ID, so it is filled in from the
                    // variant map; a variant ID missing from that map throws a
                    // NullPointerException here.
                    bucketMatch.setLicenseID(licensesByVariantID.get(bucketMatch.getLicenseVariantID()).getLicenseID());

                    // Only logs, and only when individual file matches are enabled; storing and
                    // counting happen regardless.
                    printMatch(fh, bucketMatch);

                    addToSummary(summary, bucketMatch);
                    rmb.addBucketMatch(bucketMatch);
                }
            }
            rmbList.add(rmb);
        }

        log.trace("fh.getPath() {}", fh.getPath());
        log.trace("rmbList: {}", rmbList);
        // A second file with the same path replaces the earlier entry instead of merging with it.
        fileResults.put(fh.getPath(), rmbList);
    }

    /**
     * Prints out the match that was found
     * 
     * @param scannedFile
     * @param bucketMatch
     */
    private void printMatch(FileHelper scannedFile, BucketMatch bucketMatch) {
        // All of this output is at trace or debug level, so it also needs the logger set to those
        // levels to appear.
        if (settings.isShowIndividualFileMatches()) {
            // Print the findings
            log.trace("region start index: " + bucketMatch.getFirstIndex() + ", region last index " + bucketMatch.getLastIndex());
            String scannedFileName = scannedFile.getPath();
            log.trace(scannedFileName + " --> [regionMatch.getLicenseVariantID()] " + bucketMatch.getLicenseVariantID());
            log.trace(scannedFileName + " --> [licensesByVariantID.get(regionMatch.getLicenseVariantID())] " + licensesByVariantID.get(bucketMatch.getLicenseVariantID()));
            log.trace(scannedFileName + " --> [variantsByVariantID.get(regionMatch.getLicenseVariantID())] " + variantsByVariantID.get(bucketMatch.getLicenseVariantID()));
            log.debug("FINGERPRINT MATCH: [license_variant_id: " + bucketMatch.getLicenseVariantID() + "] "
                    + licensesByVariantID.get(bucketMatch.getLicenseVariantID()).getName() + " (" + variantsByVariantID.get(bucketMatch.getLicenseVariantID()).getName() + ") "
                    + bucketMatch.getMatchStrength() + "% from byte " + bucketMatch.getStartByte() + " to " + bucketMatch.getEndByte());
        }
    }

    /**
     * Add this regionMatch to the summary
     * 
     * @param summary
     * @param regionMatch
     */
    private void addToSummary(Map<SummaryMatchedVariant, Integer> summary, BucketMatch regionMatch) {

        // The key uses the license of the matched variant, not the variant itself, so all variants
        // of one license share a count. For example, matches on variants 7 and 8 that both belong
        // to license 3 give a count of 2 under license 3.
        SummaryMatchedVariant smv = new SummaryMatchedVariant(licensesByVariantID.get(regionMatch.getLicenseVariantID()).getLicenseID(), licensesByVariantID.get(regionMatch
                .getLicenseVariantID()).getName());

        // The first match for a key stores 1, and each later match raises it by one, so the value
        // is the number of matches across all files.
        if (summary.containsKey(smv)) {
            int num = summary.get(smv);
            num++;
            summary.put(smv, num);
        } else {
            summary.put(smv, 1);
        }
    }

    /**
     * Counts VSL and VSL family matches, building the key from the license or family fields of the
     * bean instead of a variant lookup.
     */
    private void addToSummary(Map<SummaryMatchedVariant, Integer> summary, MatchedVariantBean mvb) {
        SummaryMatchedVariant smv = new SummaryMatchedVariant();

        // A license ID of -100 marks a license family match
        if (mvb.getLicenseID() == -100) {
            // Only the family fields are set on the key in this branch and only the license fields
            // in the other, so family and license matches get distinct keys even when the IDs are
            // equal.
            smv.setLicenseFamilyID(mvb.getLicenseFamilyID());
            smv.setLicenseFamilyName(mvb.getLicenseName());

        } else {
            smv.setLicenseID(mvb.getLicenseID());
            smv.setLicenseName(mvb.getLicenseName());
        }

        // Same counting as the BucketMatch overload: 1 for a new key, plus one for each repeat.
        if (summary.containsKey(smv)) {
            int num = summary.get(smv);
            num++;
            summary.put(smv, num);
        } else {
            summary.put(smv, 1);
        }
    }

    /**
     * Returns the worker's own map rather than a copy, so it keeps growing if more files are
     * scanned.
     */
    public Map<SummaryMatchedVariant, Integer> getSummary() {
        return summary;
    }

    public Map<SummaryMatchedVariant, Integer> getVslSummary() {
        return vslSummary;
    }

    public Map<SummaryMatchedVariant, Integer> getVslFamilySummary() {
        return vslFamilySummary;
    }

}
