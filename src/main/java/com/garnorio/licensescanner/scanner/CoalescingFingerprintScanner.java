/*
 * Finds where known license texts appear in one scanned file by matching the file's fingerprints
 * against the precomputed fingerprints of each license variant. scanFileForLicenses drives a fixed
 * pipeline: raw matches per variant, a percentage filter per variant, splitting into contiguous
 * buckets, dropping small buckets, coalescing buckets whose variant indexes keep rising and
 * keeping the largest non-overlapping ones, a percentage filter per bucket, a filter on the
 * scanned-minus-variant index offset, conversion to BucketMatch objects, grouping into regions by
 * overlap, and scoring. Each stage takes the previous stage's map keyed by license variant ID, and
 * a null or empty result at any stage ends the scan with null. The lookup maps and Settings come
 * in through the constructor and are only read afterwards; only BucketMatch strengths are written
 * during scoring. Two public helpers filter and log per-region results that other code builds.
 */
package com.garnorio.licensescanner.scanner;

import com.garnorio.licensescanner.beans.pojo.BucketMatch;
import com.garnorio.licensescanner.beans.pojo.FileRegionBean;
import com.garnorio.licensescanner.beans.pojo.FingerprintBean;
import com.garnorio.licensescanner.beans.pojo.LicenseBean;
import com.garnorio.licensescanner.beans.pojo.LicenseVariantBean;
import com.garnorio.licensescanner.beans.pojo.MatchedFPPair;
import com.garnorio.licensescanner.beans.pojo.MatchedVariantBean;
import com.garnorio.licensescanner.comparator.BucketMatchinessComparator;
import com.garnorio.licensescanner.conf.Settings;
import com.garnorio.licensescanner.exception.MatchedFPPairListsTooShort;
import com.garnorio.licensescanner.filefeeder.FileHelper;
import com.garnorio.licensescanner.util.FPBucketUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.NavigableMap;
import java.util.SortedMap;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Coalescing Fingerprint Scanner.
 *
 * Scans a file into fingerprints, matches them against the known license
 * variant fingerprints, groups the matches of each variant into contiguous
 * buckets, coalesces and filters those buckets, and finally organizes the
 * resulting buckets into regions of the scanned file, sorted by match
 * strength.
 *
 * @see ScanUtils
 */
public class CoalescingFingerprintScanner implements Serializable {

    private static final long serialVersionUID = 7585781743266634239L;
    /**
     * Logger named after the runtime class. The trace dumps below look up names in
     * licensesByVariantID and variantsByVariantID, so with tracing on, every matched variant ID
     * needs an entry in both maps.
     */
    private Logger log = LoggerFactory.getLogger(this.getClass());

    // set by constructor:
    private Map<Long, Map<Integer, List<FingerprintBean>>> workingFingerprints; // maps fingerprint -> {variant id -> [variant fps]}
    /**
     * Lookup maps keyed by license variant ID; only the trace logging reads the license and
     * variant names from these two.
     */
    private Map<Integer, LicenseBean> licensesByVariantID;
    private Map<Integer, LicenseVariantBean> variantsByVariantID;
    /**
     * Total fingerprint count of each variant. It is the denominator in both percentage filters
     * and in scoring, and it is unboxed, so every variant ID that can match must have an entry
     * here.
     */
    private Map<Integer, Integer> numberOfFingerprintsPerVariantID;
    /**
     * Character listeners handed to ScanUtils when the file is turned into fingerprint beans.
     */
    private List<CharacterListener> vslScanners = null;
    /**
     * Supplies suppressBelow, suppressAbove, deltaWiggleRoom, the two scoring weights and the
     * version run ID stamped on each BucketMatch.
     */
    private Settings settings = null;

    /**
     * Stores the given maps and list by reference. workingFingerprints maps a fingerprint value
     * to, for each variant containing that value, the list of the variant's FingerprintBeans
     * carrying it; findVariantsWithMatchingFPs is its only reader.
     */
    public CoalescingFingerprintScanner(
            Map<Long, Map<Integer, List<FingerprintBean>>> workingFingerprints,
            Map<Integer, LicenseBean> licensesByVariantID,
            Map<Integer, LicenseVariantBean> variantsByVariantID,
            Map<Integer, Integer> numberOfFingerprintsPerVariantID,
            List<CharacterListener> vslScanners,
            Settings settings) {
        this.workingFingerprints = workingFingerprints;
        this.licensesByVariantID = licensesByVariantID;
        this.variantsByVariantID = variantsByVariantID;
        this.numberOfFingerprintsPerVariantID = numberOfFingerprintsPerVariantID;
        this.vslScanners = vslScanners;
        this.settings = settings;
    }

    /**
     * Iterates through the input document and build an in-memory table of
     * presumptive matches.
     *
     * @param fileHelper the file to scan
     * @return the regions of the file, each a list of bucket matches sorted by
     *         matchiness, or null if nothing matched
     */
    public List<List<BucketMatch>> scanFileForLicenses(FileHelper fileHelper) {

        // Matches are accumulated per variant in the order of this list, and the later index-gap
        // checks compare each match only with the one just before it in that order.
        List<FingerprintBean> docFPBeans = ScanUtils.scanFileIntoFingerprintBeans(fileHelper, vslScanners);

        Map<Integer, List<MatchedFPPair>> variantsWithMatchingFPs = findVariantsWithMatchingFPs(docFPBeans);
        // Each stage below returns null or an empty map when nothing survives. Checking after
        // every step keeps later stages from getting empty input, and some of them, such as
        // convertToBuckets, do not check for it themselves.
        if (null == variantsWithMatchingFPs || variantsWithMatchingFPs.isEmpty()) {
            return null;
        }
        logVariantsWithMatchingFPsIfTraceEnabled(variantsWithMatchingFPs);


        // only variants with more than settings.getSuppressBelow()% of their
        // fps matched are kept
        Map<Integer, List<MatchedFPPair>> variantsWithEnoughFPs = keepVariantsWithEnoughFPs(variantsWithMatchingFPs);

        if (variantsWithEnoughFPs == null || variantsWithEnoughFPs.isEmpty()) {
            return null;
        }
        logVariantsWithEnoughFPsIfTraceEnabled(variantsWithEnoughFPs);

        // From here on, each variant's matches are a list of buckets rather than a flat list: the
        // two filters above judge whole variants, and the stages below judge single buckets.
        Map<Integer, List<List<MatchedFPPair>>> orderedListsOfContiguousBucketsByVariant =
                breakVariantFPsIntoOrderedListsOfContiguousBuckets(variantsWithEnoughFPs);
        // This map is empty when every surviving variant had only one match, because such variants
        // are skipped when buckets are formed.
        if (orderedListsOfContiguousBucketsByVariant == null
                || orderedListsOfContiguousBucketsByVariant.isEmpty()) {
            return null;
        }

        // now each element of the list will be a list of MatchedFPPairs
        // that are all contiguous
        logContiguousBucketsIfTraceEnabled(orderedListsOfContiguousBucketsByVariant);

        Map<Integer, List<List<MatchedFPPair>>> chunkierOrderedListsOfContiguousBucketsByVariant =
                deleteContiguousBucketsThatAreTooSmall(orderedListsOfContiguousBucketsByVariant);
        // Variants whose buckets all hold two or fewer pairs disappear at this step.
        if (chunkierOrderedListsOfContiguousBucketsByVariant == null
                || chunkierOrderedListsOfContiguousBucketsByVariant.isEmpty()) {
            return null;
        }
        logChunkierLIstsOfContiguousBucketsIfTraceEnabled(chunkierOrderedListsOfContiguousBucketsByVariant);

        // for every variant, coalesce the buckets whose variant FP indexes
        // keep increasing and keep the largest coalesced buckets that don't
        // overlap each other on the scanned FPs
        Map<Integer, List<List<MatchedFPPair>>> largestNonOverlappingBucketsPerVariant =
                null;
        // MatchedFPPairListsTooShort is thrown only for fewer than two buckets, and a single
        // bucket is handled without calling the throwing method. If it is thrown anyway, this path
        // logs it and ends the JVM with status 1 instead of returning.
        try {
            largestNonOverlappingBucketsPerVariant = coalesceAndKeepOnlyLargestNonOverlappingBucketsPerVariant(chunkierOrderedListsOfContiguousBucketsByVariant);
        } catch (MatchedFPPairListsTooShort e) {
            // this should not happen
            log.error("About to quit because of this: ", e);
            System.exit(1);
        }
        if (largestNonOverlappingBucketsPerVariant == null || largestNonOverlappingBucketsPerVariant.isEmpty()) {
            return null;
        }
        logLargestNonOverlappingBucketsPerVariantIfTraceEnabled(largestNonOverlappingBucketsPerVariant);


        // Same percentage test as keepVariantsWithEnoughFPs, but applied to each coalesced bucket
        // alone. A variant whose matches are spread over many small buckets can pass the first
        // filter and still fail here.
        Map<Integer, List<List<MatchedFPPair>>> nonOverlappingBucketsWithEnoughFPsPerVariant =
                onlyKeepBucketsWithEnoughFPs(largestNonOverlappingBucketsPerVariant);
        if (nonOverlappingBucketsWithEnoughFPsPerVariant == null
                || nonOverlappingBucketsWithEnoughFPsPerVariant.isEmpty()) {
            return null;
        }
        logNonOverlappingBucketsWithEnoughFPsPerVariantIfTraceEnabled(nonOverlappingBucketsWithEnoughFPsPerVariant);

        // Within each bucket, keeps only pairs whose scanned-minus-variant index offset lies near
        // the bucket's most common offset.
        Map<Integer, List<List<MatchedFPPair>>> sameDeltaFPsPerVariant =
                onlyKeepFPsWithSameDelta(nonOverlappingBucketsWithEnoughFPsPerVariant);
        if (sameDeltaFPsPerVariant == null
                || sameDeltaFPsPerVariant.isEmpty()) {
            return null;
        }
        logSameDeltaFPsPerVariantIfTraceEnabled(sameDeltaFPsPerVariant);

        // gather up the BucketMatches and return them

        List<BucketMatch> buckets = convertToBuckets(sameDeltaFPsPerVariant, fileHelper);
        if (buckets == null || buckets.isEmpty()) {
            return null;
        }
        logBucketsIfTraceEnabled(buckets);

        // A region groups overlapping buckets regardless of variant, so one region can hold
        // competing license candidates for the same stretch of the file.
        List<List<BucketMatch>> fingerprintRegions = organizeIntoRegions(buckets);
        if (fingerprintRegions == null || fingerprintRegions.isEmpty()) {
            return null;
        }
        logRegionsAsMatchListsIfTraceEnabled(fingerprintRegions);

        // Match strengths are still the 0.0 set in convertToBuckets until this call computes them.
        List<List<BucketMatch>> sortedFingerprintRegions = sortBucketsInRegionsByMatchiness(fingerprintRegions);
        if (sortedFingerprintRegions == null || sortedFingerprintRegions.isEmpty()) {
            return null;
        }
        logSortedRegionsAsMatchListsIfTraceEnabled(sortedFingerprintRegions);

        return sortedFingerprintRegions;
    }

    /**
     * Trace dump of the regions before scoring; each printed strength is still the 0.0 set in
     * convertToBuckets.
     */
    private void logRegionsAsMatchListsIfTraceEnabled(
            List<List<BucketMatch>> fingerprintRegions) {
        if (log.isTraceEnabled()) {
            if (null == fingerprintRegions || fingerprintRegions.isEmpty()) {
                log.trace("YYY regions");
                return;
            }
            log.trace("YYY organized into regions:");
            for (List<BucketMatch> regionAsMatchList : fingerprintRegions) {
                log.trace("YYY start region");
                for (BucketMatch regionMatch : regionAsMatchList) {
                    int licenseVariantID = regionMatch.getLicenseVariantID();
                    if (log.isTraceEnabled()) { log.trace("YYY License Variant ID: " + licenseVariantID
                                    + " match strength: " + regionMatch.getMatchStrength()
                                    + "(" + this.licensesByVariantID.get(licenseVariantID).getName()
                                + "/" + this.variantsByVariantID.get(licenseVariantID).getName()
                                + "; number of fps: " + regionMatch.getFingerprints().size()); }
                }
            }
        }
    }

    /**
     * Same dump as logRegionsAsMatchListsIfTraceEnabled, taken after scoring and sorting, so the
     * printed strengths are the computed ones.
     */
    private void logSortedRegionsAsMatchListsIfTraceEnabled(List<List<BucketMatch>> sortedFingerprintRegions) {
        if (log.isTraceEnabled()) {
            if (null == sortedFingerprintRegions || sortedFingerprintRegions.isEmpty()) {
                log.trace("ZZZ no sorted regions");
                return;
            }
            log.trace("ZZZ sorted regions:");
            for (List<BucketMatch> regionAsMatchList : sortedFingerprintRegions) {
                log.trace("ZZZ start region");
                for (BucketMatch regionMatch : regionAsMatchList) {
                    int licenseVariantID = regionMatch.getLicenseVariantID();
                    if (log.isTraceEnabled()) { log.trace("ZZZ License Variant ID: " + licenseVariantID
                                    + " match strength: " + regionMatch.getMatchStrength()
                                    + "(" + this.licensesByVariantID.get(licenseVariantID).getName()
                                + "/" + this.variantsByVariantID.get(licenseVariantID).getName()
                                + "; number of fps: " + regionMatch.getFingerprints().size()); }
                }
            }
        }
    }


    /**
     * Splits each variant's match list, in the order it was built, into runs of pairs that are
     * close on both sides. A pair joins the current bucket when its scanned index and its variant
     * index are each at most 4 above those of the previous pair; otherwise it opens a new bucket.
     * A difference of zero or less also passes the test. Variants with fewer than two matches are
     * left out of the result.
     */
    private Map<Integer, List<List<MatchedFPPair>>> breakVariantFPsIntoOrderedListsOfContiguousBuckets(
            Map<Integer, List<MatchedFPPair>> variantsWithEnoughFPs) {
        if (variantsWithEnoughFPs == null || variantsWithEnoughFPs.size() == 0) {
            return null;
        }
        Map<Integer, List<List<MatchedFPPair>>> contiguousBucketsByVariantID = new HashMap<>();
        for (Entry<Integer, List<MatchedFPPair>> e : variantsWithEnoughFPs.entrySet()) {
            List<MatchedFPPair> fpsForThisVariant = e.getValue();
            Integer variantID = e.getKey();
            if (fpsForThisVariant == null || fpsForThisVariant.size() <= 1) {
                continue;
            }
            // The first pair starts the first bucket. The bucket list is put into the result map
            // before it is filled, and later additions show through because the same list objects
            // are changed in place.
            MatchedFPPair previousMatch = fpsForThisVariant.get(0);
            List<MatchedFPPair> contiguousBucket = new ArrayList<>();
            contiguousBucket.add(previousMatch);
            List<List<MatchedFPPair>> variantBuckets = new ArrayList<>();
            variantBuckets.add(contiguousBucket);
            contiguousBucketsByVariantID.put(variantID, variantBuckets);
            for (int i = 1; i < fpsForThisVariant.size(); i ++) {
                MatchedFPPair thisMatch = fpsForThisVariant.get(i);
                // Example: previous pair (scanned 20, variant 7) and next (24, 10) give
                // differences 4 and 3, so they share a bucket; a following pair (30, 11) has
                // scanned difference 6 and opens a new bucket. findVariantsWithMatchingFPs keeps
                // only pairs at least 4 scanned indexes apart, so consecutive scanned indexes
                // inside one bucket differ by exactly 4.
                if (thisMatch.getScannedFP().getIdx() - previousMatch.getScannedFP().getIdx() <= 4
                        && thisMatch.getVariantFP().getIdx() - previousMatch.getVariantFP().getIdx() <= 4) {
                    contiguousBucket.add(thisMatch);
                } else {
                    contiguousBucket = new ArrayList<>();
                    contiguousBucket.add(thisMatch);
                    variantBuckets.add(contiguousBucket);
                }
                // The comparison is always with the pair just before, even when that pair opened a
                // new bucket.
                previousMatch = thisMatch;
            }
        }
        return contiguousBucketsByVariantID;
    }

    /**
     * Keeps a variant when its matched pairs, as a percentage of its total fingerprints, are
     * strictly above suppressBelow. Example: 12 matches out of 50 fingerprints is 24% and is kept
     * with suppressBelow 20; 10 out of 50 is exactly 20% and is dropped. Both operands are
     * doubles, so no integer truncation happens.
     */
    private Map<Integer, List<MatchedFPPair>> keepVariantsWithEnoughFPs(
            Map<Integer, List<MatchedFPPair>> variantsWithMatchingFPs) {
        if (variantsWithMatchingFPs == null || variantsWithMatchingFPs.size() == 0) {
            return null;
        }
        Map<Integer, List<MatchedFPPair>> variantsWithEnoughFPs = new HashMap<>();
        for (Entry<Integer, List<MatchedFPPair>> e : variantsWithMatchingFPs.entrySet()) {
            List<MatchedFPPair> fpsForThisVariant = e.getValue();
            Integer variantID = e.getKey();
            double maxPossibleFPsForVariant = numberOfFingerprintsPerVariantID.get(variantID);
            double foundFPsForVariant = fpsForThisVariant.size();
            if ((foundFPsForVariant / maxPossibleFPsForVariant) * 100 > settings.getSuppressBelow()) {
                variantsWithEnoughFPs.put(variantID, fpsForThisVariant);
            }
        }
        return variantsWithEnoughFPs;
    }


    /**
     * Per-bucket form of the percentage test: each coalesced bucket is measured against the
     * variant's total fingerprint count and kept only if strictly above suppressBelow. A variant's
     * result list is created on its first passing bucket, so a variant with no passing bucket is
     * absent from the result rather than mapped to an empty list. Bucket order within a variant is
     * kept.
     */
    private Map<Integer, List<List<MatchedFPPair>>> onlyKeepBucketsWithEnoughFPs(
            Map<Integer, List<List<MatchedFPPair>>> largestNonOverlappingBucketsPerVariant) {
        if (largestNonOverlappingBucketsPerVariant == null
                || largestNonOverlappingBucketsPerVariant.size() == 0) {
            return null;
        }
        Map<Integer, List<List<MatchedFPPair>>> variantsWithEnoughFPs = new HashMap<>();
        for (Entry<Integer, List<List<MatchedFPPair>>> x : largestNonOverlappingBucketsPerVariant.entrySet()) {
            Integer variantID = x.getKey();
            List<List<MatchedFPPair>> buckets = null;
            double maxPossibleFPsForVariant = numberOfFingerprintsPerVariantID.get(variantID);

            for (List<MatchedFPPair> e : x.getValue()) {
                double foundFPsForVariant = e.size();
                if ((foundFPsForVariant / maxPossibleFPsForVariant) * 100 > settings.getSuppressBelow()) {
                    // Each variant ID comes up once per call, so this test is true only for the
                    // variant's first passing bucket, and buckets is already set for the rest.
                    if (!variantsWithEnoughFPs.containsKey(variantID)) {
                        buckets = new ArrayList<>();
                        variantsWithEnoughFPs.put(variantID, buckets);
                    }
                    buckets.add(e);
                }
            }
        }
        return variantsWithEnoughFPs;
    }


    /**
     * For each bucket, computes every pair's delta (scanned index minus variant index), finds the
     * most frequent delta and keeps the pairs whose delta lies within deltaWiggleRoom of it,
     * bounds included. Example: deltas 5, 5, 5, 6, 9 with wiggle room 1 give mode 5 and range 4 to
     * 6, keeping the four pairs with 5 or 6. Every bucket stays in the output even when it
     * shrinks, and pair order is kept.
     */
    private Map<Integer, List<List<MatchedFPPair>>> onlyKeepFPsWithSameDelta(
            Map<Integer, List<List<MatchedFPPair>>> nonOverlappingBucketsWithEnoughFPsPerVariant) {
        if (nonOverlappingBucketsWithEnoughFPsPerVariant == null
                || nonOverlappingBucketsWithEnoughFPsPerVariant.size() == 0) {
            return null;
        }
        Map<Integer, List<List<MatchedFPPair>>> fpsWithSameDelta = new HashMap<>();
        for (Entry<Integer, List<List<MatchedFPPair>>> x : nonOverlappingBucketsWithEnoughFPsPerVariant.entrySet()) {
            int licenseVariantID = x.getKey();
            List<List<MatchedFPPair>> newBuckets = new ArrayList<>();

            for (List<MatchedFPPair> bucket : x.getValue()) {
                Map<Integer, Integer> deltaCounts = new HashMap<>();
                for (MatchedFPPair fp : bucket) {
                    int delta = fp.getScannedFP().getIdx() - fp.getVariantFP().getIdx();
                    if (deltaCounts.containsKey(delta)) {
                        int thisDeltaCount = deltaCounts.get(delta);
                        thisDeltaCount ++;
                        deltaCounts.put(delta, thisDeltaCount);
                    } else {
                        deltaCounts.put(delta, 1);
                    }
                }
                Entry<Integer, Integer> mostPopularDeltaEntry = null;
                // On equal counts the entry met first in HashMap iteration order wins, so a tie
                // between deltas is settled by hash order, not by position in the bucket.
                for (Entry<Integer, Integer> e : deltaCounts.entrySet()) {
                    if (null == mostPopularDeltaEntry) {
                        mostPopularDeltaEntry = e;
                    } else {
                        if (e.getValue() > mostPopularDeltaEntry.getValue()) {
                            mostPopularDeltaEntry = e;
                        }
                    }
                }
                // Reading the key here needs the bucket to hold at least one pair.
                int mostPopularDelta = mostPopularDeltaEntry.getKey();

                List<MatchedFPPair> newBucket = new ArrayList<>();
                for (MatchedFPPair fp : bucket) {
                    int thisDelta = fp.getScannedFP().getIdx() - fp.getVariantFP().getIdx();
                    // The window is recomputed for each pair but depends only on the mode and the
                    // settings.
                    int allowableBottom = mostPopularDelta - settings.getDeltaWiggleRoom();
                    int allowableTop = mostPopularDelta + settings.getDeltaWiggleRoom();
                    if (thisDelta >= allowableBottom
                            && thisDelta <= allowableTop) {
                        newBucket.add(fp);
                    }
                }

                newBuckets.add(newBucket);
            }

            fpsWithSameDelta.put(licenseVariantID, newBuckets);
        }
        return fpsWithSameDelta;
    }

    /**
     * Public filter for results that other code builds: keeps, in input order, each
     * MatchedVariantBean whose strength lies between suppressBelow and suppressAbove, both bounds
     * included. Returns null for null or empty input and also when nothing passes, never an empty
     * list.
     */
    public List<MatchedVariantBean> filterMatchStrengthResults(
            List<MatchedVariantBean> orderedMatchStrengthResults) {
        if (orderedMatchStrengthResults == null || orderedMatchStrengthResults.size() == 0) {
            return null;
        }
        List<MatchedVariantBean> filteredAndOrderedMatches = new ArrayList<>();
        for (MatchedVariantBean matchedVariant : orderedMatchStrengthResults) {
            double matchedVariantMatchStrength = matchedVariant.getMatchStrength();
            if (matchedVariantMatchStrength >= settings.getSuppressBelow()
                    && matchedVariantMatchStrength <= settings.getSuppressAbove()) {
                filteredAndOrderedMatches.add(matchedVariant);
            }

        }
        if (filteredAndOrderedMatches.size() == 0) {
            return null;
        }
        return filteredAndOrderedMatches;
    }

    /**
     * Trace dump of the flat BucketMatch list before regions are formed, including each pair's
     * scanned index, filtered text and variant index.
     */
    private void logBucketsIfTraceEnabled(List<BucketMatch> regionsByMatchiness) {
        if (log.isTraceEnabled()) {
            if (null == regionsByMatchiness) {
                log.trace("MMM regions by matchiness # buckets: null!");
                return;
            }
            if (regionsByMatchiness.isEmpty()) {
                log.trace("MMM regions by matchiness # buckets: 0! (but not null)");
                return;
            }
            log.trace("MMM regions by matchiness  # buckets: {}", regionsByMatchiness.size());
            for (BucketMatch regionMatch : regionsByMatchiness) {
                log.trace("MMM match strength: {}", regionMatch.getMatchStrength());
                log.trace("MMM License Variant ID: {}", regionMatch.getLicenseVariantID());
                log.trace("MMM number of fps: {}", regionMatch.getFingerprints().size());
                for (MatchedFPPair matchedFPPair : regionMatch.getFingerprints()) {
                    FingerprintBean variantFP = matchedFPPair.getVariantFP();
                    FingerprintBean scannedFP = matchedFPPair.getScannedFP();
                    if (log.isTraceEnabled()) { log.trace("    " + scannedFP.getIdx() + " " + scannedFP.getFilteredText() + " " + variantFP.getIdx()); }
                }
            }
        }
    }

    /**
     * Groups buckets in the order given, which follows map iteration over variants in
     * convertToBuckets. A bucket joins the first existing region whose first bucket overlaps it on
     * scanned indexes; otherwise it starts a new region. Only the first bucket of a region is
     * compared, so a bucket that overlaps only a later member starts its own region. Each bucket
     * ends up in exactly one region.
     */
    private List<List<BucketMatch>> organizeIntoRegions(List<BucketMatch> buckets) {
        List<List<BucketMatch>> fingerprintRegions = new ArrayList<>();
        if (null == buckets) {
            return null;
        }
        if (buckets.isEmpty()) {
            return null;
        }
        for (BucketMatch bucketMatch : buckets) {
            List<MatchedFPPair> bucketFPs = bucketMatch.getFingerprints();
            log.trace("bucketFPs.size() is {}", bucketFPs.size());
            // The first bucket needs no overlap test and seeds the first region.
            if (fingerprintRegions.isEmpty()) {
                List<BucketMatch> bucketsInRegion = new ArrayList<>();
                bucketsInRegion.add(bucketMatch);
                fingerprintRegions.add(bucketsInRegion);
                log.trace("first add");
                continue;
            }
            log.trace("regions already exists; looking to add/skip another bucket");
            boolean needToAddNewRegion = true;
            for (List<BucketMatch> existingBucketsInRegion : fingerprintRegions) {
                if (FPBucketUtils.overlapsByScannedIdx(bucketFPs, existingBucketsInRegion.get(0).getFingerprints())) {
                    existingBucketsInRegion.add(bucketMatch);
                    needToAddNewRegion = false;
                    break;
                }
            }
            if (needToAddNewRegion) {
                List<BucketMatch> bucketsInNewRegion = new ArrayList<>();
                bucketsInNewRegion.add(bucketMatch);
                fingerprintRegions.add(bucketsInNewRegion);
                log.trace("subsequent add");
            } else {
                log.trace("overlaps previous; won't add");
            }
        }
        return fingerprintRegions;
    }

    /**
     * Scores each bucket, then sorts each region list in place with BucketMatchinessComparator and
     * returns the same list objects. Strength is found/total times getFpsForVariantWeight plus
     * found/largest times getLargestBucketSizeWeight, where total is the variant's fingerprint
     * count and largest is what FPBucketUtils.getLargestBucketSize returns for the region.
     * Example: 30 pairs, total 60, largest 40, both weights 0.5 gives 0.5 × 0.5 + 0.75 × 0.5 =
     * 0.625.
     */
    private List<List<BucketMatch>> sortBucketsInRegionsByMatchiness(List<List<BucketMatch>> fingerprintRegions) {
        for (List<BucketMatch> fingerprintRegion : fingerprintRegions) {
            int largestBucketSize = FPBucketUtils.getLargestBucketSize(fingerprintRegion);
            for (BucketMatch bucket : fingerprintRegion) {
                // Null or empty buckets keep their current strength but still take part in the
                // sort below.
                if (null == bucket
                        || null == bucket.getFingerprints()
                        || 0 == bucket.getFingerprints().size()) {
                    continue;
                }
                double maxPossibleFPsForVariant = numberOfFingerprintsPerVariantID.get(bucket.getLicenseVariantID());
                double foundFPsForVariant = bucket.getFingerprints().size();
                // foundFPsForVariant is a double, so both divisions are floating point even though
                // largestBucketSize is an int.
                double matchStrength = (foundFPsForVariant / maxPossibleFPsForVariant * settings.getFpsForVariantWeight())
                        + (foundFPsForVariant / largestBucketSize * settings.getLargestBucketSizeWeight());
                bucket.setMatchStrength(matchStrength);
            }
            Comparator<BucketMatch> comparator = new BucketMatchinessComparator();
            Collections.sort(fingerprintRegion, comparator);
        }
        return fingerprintRegions;
    }



    /**
     * For each variant, takes the candidate coalesced buckets keyed by pair count and walks them
     * from the largest count down. A candidate is kept only if it does not overlap any already
     * kept candidate on scanned indexes, so the largest one always stays and smaller ones fill the
     * gaps around it. Each variant in the input gets an entry.
     */
    private Map<Integer, List<List<MatchedFPPair>>> coalesceAndKeepOnlyLargestNonOverlappingBucketsPerVariant(
            Map<Integer, List<List<MatchedFPPair>>> chunkierOrderedListsOfContiguousBucketsByVariant)
                    throws MatchedFPPairListsTooShort {
        Map<Integer, List<List<MatchedFPPair>>> largestCoalescedBuckets = new HashMap<>();
        for (Entry<Integer, List<List<MatchedFPPair>>> contiguousBucketsForVariantEntry
                : chunkierOrderedListsOfContiguousBucketsByVariant.entrySet()) {
            Integer licenseVariantID = contiguousBucketsForVariantEntry.getKey();
            log.trace("CCC about to coalesce License Variant ID: {}", licenseVariantID);
            List<List<MatchedFPPair>> contiguousBucketsForVariant = contiguousBucketsForVariantEntry.getValue();
            // The map is keyed by pair count, so two candidates of equal size collapse into one
            // entry, and the later one put wins.
            NavigableMap<Integer, List<MatchedFPPair>> coalescedBuckets =
                    getLongestListOfBucketsOrderedByBothScannedIdxAndVariantIdx(contiguousBucketsForVariant);
            // the key to the map is the number of FPs in the bucket

            log.trace("coalescedBuckets.size() is {}", coalescedBuckets.size());
            List<List<MatchedFPPair>> workingList = new ArrayList<>();
            largestCoalescedBuckets.put(licenseVariantID, workingList);
            for (Entry<Integer, List<MatchedFPPair>> coalescedBucketEntry : coalescedBuckets.descendingMap().entrySet()) {
                List<MatchedFPPair> coalescedBucket = coalescedBucketEntry.getValue();
                log.trace("coalescedBucket.size() is {}", coalescedBucket.size());
                if (workingList.isEmpty()) {
                    workingList.add(coalescedBucket);
                    log.trace("first add");
                    continue;
                }
                log.trace("workingList already exists; looking to add/skip another bucket");
                boolean needToAdd = true;
                for (List<MatchedFPPair> existingBucket : workingList) {
                    if (FPBucketUtils.overlapsByScannedIdx(coalescedBucket, existingBucket)) {
                        needToAdd = false;
                        break;
                    }
                }
                if (needToAdd) {
                    workingList.add(coalescedBucket);
                    log.trace("subsequent add");
                } else {
                    log.trace("overlaps previous; won't add");
                }
            }
        }
        return largestCoalescedBuckets;
    }

    /**
     * Wraps each surviving bucket in a BucketMatch that carries the variant ID, the pair list, the
     * file's md5sum, the version run ID and the bucket's span: first and last scanned index, start
     * byte of the first pair and end byte of the last. Strength starts at 0.0 and is set later by
     * sortBucketsInRegionsByMatchiness. Each bucket must hold at least one pair.
     */
    private List<BucketMatch> convertToBuckets(
            Map<Integer, List<List<MatchedFPPair>>> nonOverlappingBucketsWithEnoughFPsPerVariant,
            FileHelper fileHelper) {

        List<BucketMatch> buckets = new ArrayList<>();

        for (Entry<Integer, List<List<MatchedFPPair>>> nonOverlappingBucketsForVariantEntry
                : nonOverlappingBucketsWithEnoughFPsPerVariant.entrySet()) {
            Integer licenseVariantID = nonOverlappingBucketsForVariantEntry.getKey();
            List<List<MatchedFPPair>> nonOverlappingBucketsForVariant
                = nonOverlappingBucketsForVariantEntry.getValue();
            for (List<MatchedFPPair> bucket : nonOverlappingBucketsForVariant) {
                BucketMatch bucketMatch = new BucketMatch();
                bucketMatch.setMatchStrength(0.0d);
                bucketMatch.setLicenseVariantID(licenseVariantID);
                bucketMatch.setFingerprints(bucket);
                bucketMatch.setMd5sum(fileHelper.getMd5sum());
                // The md5sum ID is set only when FileHelper.isOutsidePostgres returns false.
                if (!fileHelper.isOutsidePostgres()) {
                    bucketMatch.setMd5sumID(fileHelper.getMd5sumID());
                }
                bucketMatch.setVersionRunID(this.settings.getVersionRunID());
                // The span comes from the pairs at the two ends of the list as stored; no minimum
                // or maximum is searched.
                MatchedFPPair first = bucket.get(0);
                MatchedFPPair last = bucket.get(bucket.size() - 1);
                bucketMatch.setFirstIndex(first.getScannedFP().getIdx());
                bucketMatch.setLastIndex(last.getScannedFP().getIdx());
                bucketMatch.setStartByte(first.getScannedFP().getStartByte());
                bucketMatch.setEndByte(last.getScannedFP().getEndByte());
                buckets.add(bucketMatch);
            }
        }
        return buckets;
    }

    /**
     * Removes, for each variant, the buckets of two pairs or fewer and keeps the rest in their
     * order.
     */
    private Map<Integer, List<List<MatchedFPPair>>> deleteContiguousBucketsThatAreTooSmall(
            Map<Integer, List<List<MatchedFPPair>>> orderedListsOfContiguousBucketsByVariant) {

        Map<Integer, List<List<MatchedFPPair>>> chunkierOrderedListsOfContiguousBucketsByVariant = new HashMap<>();

        for (Entry<Integer, List<List<MatchedFPPair>>> region : orderedListsOfContiguousBucketsByVariant.entrySet()) {
            Integer licenseVariantID = region.getKey();
            List<List<MatchedFPPair>> variantListOfContiguousBuckets = region.getValue();
            List<List<MatchedFPPair>> workingList = new ArrayList<>();
            for (List<MatchedFPPair> contiguousBucket : variantListOfContiguousBuckets) {
                // Example: buckets of sizes 2, 3 and 7 leave those of 3 and 7. A variant left with
                // none is dropped from the map, so every list in the result is non-empty.
                if (contiguousBucket.size() > 2) { // only buckets with more than two fps are kept
                    workingList.add(contiguousBucket);
                }
            }
            if (!workingList.isEmpty()) {
                chunkierOrderedListsOfContiguousBucketsByVariant.put(licenseVariantID, workingList);
            }
        }

        return chunkierOrderedListsOfContiguousBucketsByVariant;
    }

    /**
     * Builds one candidate per start position: for each startIdx, the chain from
     * getLongestListOfBucketsByVariantIdx is flattened by FPBucketUtils.combine and stored under
     * its total pair count. Example with buckets of sizes 5, 3 and 4 whose variant indexes all
     * rise: start 0 gives key 12, start 1 gives 7 and start 2 gives 4. A single bucket is returned
     * directly under key 1, because the chaining method rejects fewer than two buckets.
     */
    private NavigableMap<Integer, List<MatchedFPPair>> getLongestListOfBucketsOrderedByBothScannedIdxAndVariantIdx(
            List<List<MatchedFPPair>> variantBuckets)
                    throws MatchedFPPairListsTooShort {

        if (variantBuckets == null) {
            return null;
        }
        NavigableMap<Integer, List<MatchedFPPair>> attempts = new TreeMap<>();
        if (variantBuckets.size() == 1) {
            attempts.put(variantBuckets.size(), variantBuckets.get(0));
            return attempts;
        }
        int lastIdx = variantBuckets.size() - 1;
        for (int startIdx = 0; startIdx <= lastIdx; startIdx ++) {
            List<List<MatchedFPPair>> att = getLongestListOfBucketsByVariantIdx(variantBuckets, startIdx, lastIdx);
            List<MatchedFPPair> combinedBuckets = FPBucketUtils.combine(att);
            // A later start position with the same total replaces the earlier entry in the
            // TreeMap.
            attempts.put(numberOfFPs(att), combinedBuckets);
        }
        // Debug dump of every candidate from largest pair count down, with its first and last
        // scanned index.
        if (log.isDebugEnabled()) {
            log.debug("LARGEST BUCKETS (with highest number of fps POSSIBLE:");
            for (List<MatchedFPPair> attempt : attempts.descendingMap().values()) {
                log.debug("BUCKET. number of fps: " + attempt.size() + ", start: " + attempt.get(0).getScannedFP().getIdx() + ", end: " + attempt.get(attempt.size() - 1).getScannedFP().getIdx());
            }
        }
        return attempts;
    }

    /**
     * Total pairs across the chained buckets, counted before they are combined; 0 for null or
     * empty input.
     */
    private int numberOfFPs(List<List<MatchedFPPair>> att) {
        int len = 0;
        if (null == att || att.isEmpty()) {
            return len;
        }
        for (List<MatchedFPPair> listOfFPs : att) {
            len += listOfFPs.size();
        }
        return len;
    }

    /**
     * Greedy chain from startIdx: the first bucket is always taken, then a later bucket is taken
     * only if its first variant index is greater than the last variant index of the bucket most
     * recently taken, so variant indexes rise from one chained bucket to the next. Skipped buckets
     * do not move the reference point. Example with variant ranges 0–10, 5–8, 12–20 and 21–30:
     * take 0–10, skip 5–8 since 10 is not below 5, take 12–20, then 21–30.
     */
    private List<List<MatchedFPPair>> getLongestListOfBucketsByVariantIdx(
            List<List<MatchedFPPair>> variantBuckets, int startIdx, int lastIdx)
                    throws MatchedFPPairListsTooShort {
        if (variantBuckets == null || variantBuckets.size() < 2) {
            throw new MatchedFPPairListsTooShort("List of List of MatchedFPPair must have size of at least 2");
        }
        log.trace("call");
        // subList is a view over variantBuckets from startIdx to lastIdx inclusive and is only
        // read here.
        List<List<MatchedFPPair>> forwardList = variantBuckets.subList(startIdx, lastIdx + 1);
        // These starting values are overwritten before they are ever compared.
        int previousBucketLastVariantFPIdx = -2;
        int currentBucketFirstVariantFPIdx = -1;
        int currentBucketLastVariantFPIdx = -1;
        List<List<MatchedFPPair>> att = new ArrayList<>();
        att.add(forwardList.get(0));
        List<MatchedFPPair> previousBucket = forwardList.get(0);
        previousBucketLastVariantFPIdx = FPBucketUtils.getLastVariantIdx(previousBucket);
        for (int i = 1; i < forwardList.size(); i ++) {
            List<MatchedFPPair> bucket = forwardList.get(i);
            currentBucketFirstVariantFPIdx = FPBucketUtils.getFirstVariantIdx(bucket);
            currentBucketLastVariantFPIdx = FPBucketUtils.getLastVariantIdx(bucket);
            if (previousBucketLastVariantFPIdx < currentBucketFirstVariantFPIdx) {
                log.trace("   {} < {}", previousBucketLastVariantFPIdx, currentBucketFirstVariantFPIdx);
                att.add(bucket);
                previousBucketLastVariantFPIdx = currentBucketLastVariantFPIdx;
            } else {
                log.trace("   {} != {}", previousBucketLastVariantFPIdx, currentBucketFirstVariantFPIdx);
            }
        }
        return att;
    }

    /**
     * For each FP in the scanned document (including duplicates), look
     * for the fingerprint in the known license variants. For a variant, a
     * scanned FP whose index is less than 4 past the scanned FP of the
     * variant's previous match is skipped. Where the variant has the
     * fingerprint more than once, the variant FP closest to the previously
     * matched variant FP is used.
     *
     * @param scannedFPs
     * @return a HashMap with key=LicenseVariantID from DB, and value=list of MatchedFPPairs
     */
    private Map<Integer, List<MatchedFPPair>> findVariantsWithMatchingFPs(List<FingerprintBean> scannedFPs) {
        // A variant's list is created the first time any of its fingerprints is found, before the
        // gap check, and stays in the map afterwards.
        Map<Integer, List<MatchedFPPair>> variantsWithMatchingFPs = new HashMap<>();
        for (FingerprintBean scannedFP : scannedFPs) {
            if (log.isTraceEnabled()) { log.trace("    scanned " + scannedFP.getIdx() + " " + scannedFP.getFingerprint() + " " + scannedFP.getFilteredText()); }

            // for every variant which includes this FP, the variant's FingerprintBeans for this FP
            Map<Integer, List<FingerprintBean>> allVariantFPs = this.workingFingerprints.get(scannedFP.getFingerprint());
            // Fingerprints found in no variant add nothing.
            if (allVariantFPs == null || allVariantFPs.isEmpty()) {
                continue;
            }
            // For a given variant, get the list of matched FP pairs.
            for (Entry<Integer, List<FingerprintBean>> variantFPs : allVariantFPs.entrySet()) {

                Integer licenseVariantID = variantFPs.getKey();
                List<MatchedFPPair> matchedFPPairs = variantsWithMatchingFPs.get(licenseVariantID);
                if (null == matchedFPPairs) {
                    matchedFPPairs = new ArrayList<>();
                    variantsWithMatchingFPs.put(licenseVariantID, matchedFPPairs);
                }
                if (!matchedFPPairs.isEmpty()) {
                    MatchedFPPair previousMatchedFPPair = matchedFPPairs.get(matchedFPPairs.size() - 1);
                    // The gap is measured only against the scanned FP of the variant's last
                    // accepted pair, so kept pairs of one variant are at least 4 scanned indexes
                    // apart, and a smaller or negative difference is skipped. Example: with the
                    // last pair accepted at 10, scanned 12 and 13 are skipped and 14 is accepted.
                    if (scannedFP.getIdx() - previousMatchedFPPair.getScannedFP().getIdx() < 4) {
                        continue;
                    }
                }
                List<FingerprintBean> fpsForThisVariant = variantFPs.getValue();
                if (matchedFPPairs.isEmpty()) {
                    // With no previous pair there is nothing to be close to, so the variant's
                    // first listed bean is paired.
                    matchedFPPairs.add(new MatchedFPPair(scannedFP, fpsForThisVariant.get(0)));
                } else {
                    // A single candidate needs no distance search.
                    if (fpsForThisVariant.size() == 1) {
                        matchedFPPairs.add(new MatchedFPPair(scannedFP, fpsForThisVariant.get(0)));
                        continue;
                    }
                    MatchedFPPair previousMatchedFPPair = matchedFPPairs.get(matchedFPPairs.size() - 1);
                        matchedFPPairs.add(new MatchedFPPair(scannedFP, closestVariantFP(fpsForThisVariant, previousMatchedFPPair)));
                }
            }
        }
        return variantsWithMatchingFPs;
    }

    /**
     * Keys the candidates by absolute distance from the previous pair's variant index and returns
     * the one with the smallest distance. On equal distance the later candidate in the list
     * overwrites the earlier one and wins. Example: previous variant index 10 and candidates at 7
     * and 13 both give distance 3, and whichever comes later in the list is returned.
     */
    private FingerprintBean closestVariantFP(List<FingerprintBean> fpsForThisVariant, MatchedFPPair previousMatchedFPPair) {
        SortedMap<Integer, FingerprintBean> closeFPs = new TreeMap<>();
        int prevVariantIdx = previousMatchedFPPair.getVariantFP().getIdx();
        for (FingerprintBean fp : fpsForThisVariant) {
            closeFPs.put(Math.abs(fp.getIdx() - prevVariantIdx), fp);
        }
        return closeFPs.get(closeFPs.firstKey());
    }

    /**
     * Trace dump of the raw per-variant matches, with scanned index, filtered text and variant
     * index of each pair.
     */
    private void logVariantsWithMatchingFPsIfTraceEnabled(Map<Integer, List<MatchedFPPair>> matchedDBVariants) {
        if (log.isTraceEnabled()) {
            log.trace("===");
            log.trace("=== Matched FPs in ArrayLists");
            log.trace("===");
            for (Entry<Integer, List<MatchedFPPair>> fpPairsForLicenseVariantID : matchedDBVariants.entrySet()) {
                Integer licenseVariantID = fpPairsForLicenseVariantID.getKey();
                List<MatchedFPPair> matchedFPsForOneVariantID = fpPairsForLicenseVariantID.getValue();
                log.trace("=== Matched FPs in ArrayList === License Variant ID: " + licenseVariantID
                                + " ("
                                + this.licensesByVariantID.get(licenseVariantID).getName()
                                + "/"
                                + this.variantsByVariantID.get(licenseVariantID).getName()
                                + ") # fps matched: " + matchedFPsForOneVariantID.size());
                for (MatchedFPPair matchedFPPair : matchedFPsForOneVariantID) {
                    FingerprintBean variantFP = matchedFPPair.getVariantFP();
                    FingerprintBean scannedFP = matchedFPPair.getScannedFP();
                    log.trace("    " + scannedFP.getIdx() + " " + scannedFP.getFilteredText() + " " + variantFP.getIdx());
                }
            }
        }
    }

    /**
     * Trace dump of the variants left after the first percentage filter.
     */
    private void logVariantsWithEnoughFPsIfTraceEnabled(Map<Integer, List<MatchedFPPair>> matchedDBVariants) {
        if (log.isTraceEnabled()) {
            log.trace("___");
            log.trace("___ Enough FPs in ArrayLists");
            log.trace("___");
            for (Entry<Integer, List<MatchedFPPair>> fpPairsForLicenseVariantID : matchedDBVariants.entrySet()) {
                Integer licenseVariantID = fpPairsForLicenseVariantID.getKey();
                List<MatchedFPPair> matchedFPsForOneVariantID = fpPairsForLicenseVariantID.getValue();
                log.trace("___ Enough FPs in ArrayList ___ License Variant ID: " + licenseVariantID
                                + " ("
                                + this.licensesByVariantID.get(licenseVariantID).getName()
                                + "/"
                                + this.variantsByVariantID.get(licenseVariantID).getName()
                                + ") # fps matched: " + matchedFPsForOneVariantID.size());
                for (MatchedFPPair matchedFPPair : matchedFPsForOneVariantID) {
                    FingerprintBean variantFP = matchedFPPair.getVariantFP();
                    FingerprintBean scannedFP = matchedFPPair.getScannedFP();
                    log.trace("    " + scannedFP.getIdx() + " " + scannedFP.getFilteredText() + " " + variantFP.getIdx());
                }
            }
        }
    }

    /**
     * Trace dump of the contiguous buckets per variant, with their bucket count and total pair
     * count.
     */
    private void logContiguousBucketsIfTraceEnabled(Map<Integer, List<List<MatchedFPPair>>> orderedListsOfContiguousBucketsByVariant) {
        if (log.isTraceEnabled()) {
            log.trace("RRR");
            log.trace("RRR Regions");
            log.trace("RRR");
            for (Entry<Integer, List<List<MatchedFPPair>>> fpPairsForLicenseVariantID : orderedListsOfContiguousBucketsByVariant.entrySet()) {
                Integer licenseVariantID = fpPairsForLicenseVariantID.getKey();
                List<List<MatchedFPPair>> variantRegions = fpPairsForLicenseVariantID.getValue();
                int matchedFPs = 0;
                for (List<MatchedFPPair> region : variantRegions) {
                    matchedFPs += region.size();
                }
                log.trace("RRR Regions for RRR License Variant ID: " + licenseVariantID
                                + " ("
                                + this.licensesByVariantID.get(licenseVariantID).getName()
                                + "/"
                                + this.variantsByVariantID.get(licenseVariantID).getName()
                                + ") # regions: " + variantRegions.size() + "; # fps: " + matchedFPs);
                for (List<MatchedFPPair> region : variantRegions) {
                    log.trace("start new region");
                    for (MatchedFPPair matchedFPPair : region) {
                        FingerprintBean variantFP = matchedFPPair.getVariantFP();
                        FingerprintBean scannedFP = matchedFPPair.getScannedFP();
                        log.trace("    " + scannedFP.getIdx() + " " + scannedFP.getFilteredText() + " " + variantFP.getIdx());
                    }
                }
            }
        }
    }

    /**
     * Trace dump of the buckets left after the small ones are removed.
     */
    private void logChunkierLIstsOfContiguousBucketsIfTraceEnabled(
            Map<Integer, List<List<MatchedFPPair>>> chunkierOrderedListsOfContiguousBucketsByVariant) {
        if (log.isTraceEnabled()) {
            log.trace("LLL");
            log.trace("LLL Regions");
            log.trace("LLL");
            for (Entry<Integer, List<List<MatchedFPPair>>> fpPairsForLicenseVariantID : chunkierOrderedListsOfContiguousBucketsByVariant.entrySet()) {
                Integer licenseVariantID = fpPairsForLicenseVariantID.getKey();
                List<List<MatchedFPPair>> variantRegions = fpPairsForLicenseVariantID.getValue();
                int matchedFPs = 0;
                for (List<MatchedFPPair> region : variantRegions) {
                    matchedFPs += region.size();
                }
                log.trace("LLL Only Large Regions for License Variant ID: " + licenseVariantID
                                + " ("
                                + this.licensesByVariantID.get(licenseVariantID).getName()
                                + "/"
                                + this.variantsByVariantID.get(licenseVariantID).getName()
                                + ") # regions: " + variantRegions.size() + "; # fps: " + matchedFPs);
                for (List<MatchedFPPair> region : variantRegions) {
                    log.trace("start new region");
                    for (MatchedFPPair matchedFPPair : region) {
                        FingerprintBean variantFP = matchedFPPair.getVariantFP();
                        FingerprintBean scannedFP = matchedFPPair.getScannedFP();
                        log.trace("    " + scannedFP.getIdx() + " " + scannedFP.getFilteredText() + " " + variantFP.getIdx());
                    }
                }
            }
        }
    }

    /**
     * Trace dump of the largest non-overlapping coalesced buckets per variant; returns after a
     * note if the map is null.
     */
    private void logLargestNonOverlappingBucketsPerVariantIfTraceEnabled(
            Map<Integer, List<List<MatchedFPPair>>> regions) {
        if (log.isTraceEnabled()) {
            log.trace("CCC");
            log.trace("CCC Largest Coalesced Regions");
            log.trace("CCC");
            if (null == regions) {
                log.trace("REGIONS IS NULL");
                return;
            }
            for (Entry<Integer, List<List<MatchedFPPair>>> fpPairsForLicenseVariantID : regions.entrySet()) {
                Integer licenseVariantID = fpPairsForLicenseVariantID.getKey();
                List<List<MatchedFPPair>> variantRegions = fpPairsForLicenseVariantID.getValue();
                int matchedFPs = 0;
                for (List<MatchedFPPair> region : variantRegions) {
                    matchedFPs += region.size();
                }
                log.trace("CCC Largest Coalesced Regions for License Variant ID: " + licenseVariantID
                                + " ("
                                + this.licensesByVariantID.get(licenseVariantID).getName()
                                + "/"
                                + this.variantsByVariantID.get(licenseVariantID).getName()
                                + ") # regions: " + variantRegions.size() + "; # fps: " + matchedFPs);
                for (List<MatchedFPPair> region : variantRegions) {
                    log.trace("start new region");
                    for (MatchedFPPair matchedFPPair : region) {
                        FingerprintBean variantFP = matchedFPPair.getVariantFP();
                        FingerprintBean scannedFP = matchedFPPair.getScannedFP();
                        log.trace("    " + scannedFP.getIdx() + " " + scannedFP.getFilteredText() + " " + variantFP.getIdx());
                    }
                }
            }
        }
    }

    /**
     * Trace dump after the per-bucket percentage filter; each row adds the scanned-minus-variant
     * delta that the next stage filters on.
     */
    private void logNonOverlappingBucketsWithEnoughFPsPerVariantIfTraceEnabled(
            Map<Integer, List<List<MatchedFPPair>>> regions) {
        if (log.isTraceEnabled()) {
            log.trace("WWW");
            log.trace("WWW Largest Coalesced Regions with Enough FPs");
            log.trace("WWW");
            if (null == regions) {
                log.trace("REGIONS IS NULL");
                return;
            }
            for (Entry<Integer, List<List<MatchedFPPair>>> fpPairsForLicenseVariantID : regions.entrySet()) {
                Integer licenseVariantID = fpPairsForLicenseVariantID.getKey();
                List<List<MatchedFPPair>> variantRegions = fpPairsForLicenseVariantID.getValue();
                int matchedFPs = 0;
                for (List<MatchedFPPair> region : variantRegions) {
                    matchedFPs += region.size();
                }
                log.trace("WWW Largest Coalesced Regions with Enough FPs for License Variant ID: " + licenseVariantID
                                + " ("
                                + this.licensesByVariantID.get(licenseVariantID).getName()
                                + "/"
                                + this.variantsByVariantID.get(licenseVariantID).getName()
                                + ") # regions: " + variantRegions.size() + "; # fps: " + matchedFPs);
                for (List<MatchedFPPair> region : variantRegions) {
                    log.trace("start new region");
                    for (MatchedFPPair matchedFPPair : region) {
                        FingerprintBean variantFP = matchedFPPair.getVariantFP();
                        FingerprintBean scannedFP = matchedFPPair.getScannedFP();
                        log.trace("    " + scannedFP.getIdx() + " " + scannedFP.getFilteredText() + " " + variantFP.getIdx() + " " + (scannedFP.getIdx() - variantFP.getIdx()));
                    }
                }
            }
        }
    }

    /**
     * Trace dump after the delta filter, again with each pair's delta, so the kept pairs can be
     * checked against the mode.
     */
    private void logSameDeltaFPsPerVariantIfTraceEnabled(
            Map<Integer, List<List<MatchedFPPair>>> sameDeltaFPsPerVariant) {
        if (log.isTraceEnabled()) {
            log.trace("DDD");
            log.trace("DDD Regions with most popular deltas");
            log.trace("DDD");
            if (null == sameDeltaFPsPerVariant) {
                log.trace("REGIONS IS NULL");
                return;
            }
            for (Entry<Integer, List<List<MatchedFPPair>>> fpPairsForLicenseVariantID : sameDeltaFPsPerVariant.entrySet()) {
                Integer licenseVariantID = fpPairsForLicenseVariantID.getKey();
                List<List<MatchedFPPair>> variantRegions = fpPairsForLicenseVariantID.getValue();
                int matchedFPs = 0;
                for (List<MatchedFPPair> region : variantRegions) {
                    matchedFPs += region.size();
                }
                log.trace("DDD Regions with most popular deltas for License Variant ID: " + licenseVariantID
                                + " ("
                                + this.licensesByVariantID.get(licenseVariantID).getName()
                                + "/"
                                + this.variantsByVariantID.get(licenseVariantID).getName()
                                + ") # regions: " + variantRegions.size() + "; # fps: " + matchedFPs);
                for (List<MatchedFPPair> region : variantRegions) {
                    log.trace("start new region");
                    for (MatchedFPPair matchedFPPair : region) {
                        FingerprintBean variantFP = matchedFPPair.getVariantFP();
                        FingerprintBean scannedFP = matchedFPPair.getScannedFP();
                        log.trace("    " + scannedFP.getIdx() + " " + scannedFP.getFilteredText() + " " + variantFP.getIdx() + " " + (scannedFP.getIdx() - variantFP.getIdx()));
                    }
                }
            }
        }
    }

    /**
     * Writes results that other code prepared to the info log: one block per file region with its
     * first and last scanned fingerprint index, then for each matched variant its license name,
     * variant name, strength and each pair of each sorted bucket as fingerprint, scanned index,
     * variant index and original text. For null or empty input it logs one message and returns.
     */
    public void showFilteredOrderedMatchStrengthResults(
            Map<FileRegionBean, List<MatchedVariantBean>> filteredOrderedMatchStrengthResults) {
        if (filteredOrderedMatchStrengthResults == null || filteredOrderedMatchStrengthResults.isEmpty()) {
            log.info("no results at all");
            return;
        }

        if (filteredOrderedMatchStrengthResults.entrySet() == null || filteredOrderedMatchStrengthResults.entrySet().isEmpty()) {
            log.info("no results");
            return;
        }

        for (Entry<FileRegionBean, List<MatchedVariantBean>> regionEntry : filteredOrderedMatchStrengthResults.entrySet()) {
            FileRegionBean region = regionEntry.getKey();
            log.info(" ");
            log.info("In the scanned file, from fingerprint number {} to fingerprint number {}:",
                    region.getFirstScannedFPIdx(), region.getLastScannedFPIdx());
            for (MatchedVariantBean mvb : regionEntry.getValue()) {
                log.info(" ");
                log.info("License: {}", mvb.getLicenseName());
                log.info("Variant: {}", mvb.getVariantName());
                log.info("Match strength: {}", mvb.getMatchStrength());
                log.info(" ");
                // The header widths of 22, 10 and 10 match the row format below, so the columns
                // line up.
                log.info(String.format("%22s %10s %10s   %s", "fingerprint", "sc idx", "vr idx", "orig text"));
                for (List<MatchedFPPair> sortedBucket : mvb.getOrderedSortedBuckets()) {
                    log.info("bucket");
                    for (MatchedFPPair mfpp : sortedBucket) {
                        FingerprintBean scannedFP = mfpp.getScannedFP();
                        FingerprintBean variantFP = mfpp.getVariantFP();
                        log.info(String.format("%22d %10d %10d   %s",
                                scannedFP.getFingerprint(), scannedFP.getIdx(), variantFP.getIdx(),
                                scannedFP.getOrigText()));
                    }
                }
            }
        }
    }

}
