/*
 * Drives a license scan over files. For each file it runs the fingerprint scanner, collects the
 * VSL and VSL family hits held by the two VSL scanners, trims overlapping hits and merges
 * everything into regions that are logged at debug level. processDownload walks every file the
 * feeder yields, while processOneFile and processOneFileAndGetResults handle one file supplied by
 * the caller. The three summary maps are instance state that grows with each file and is never
 * reset in this class, so their counts span every file the worker has seen. The lookup maps given
 * to the constructor turn matched IDs into license, variant and family names.
 */
package com.garnorio.licensescanner.worker;

import com.garnorio.licensescanner.beans.pojo.BucketMatch;
import com.garnorio.licensescanner.beans.pojo.DldResultsBean;
import com.garnorio.licensescanner.beans.pojo.DldSummaryResultsBean;
import com.garnorio.licensescanner.beans.pojo.LicenseBean;
import com.garnorio.licensescanner.beans.pojo.LicenseFamilyBean;
import com.garnorio.licensescanner.beans.pojo.LicenseVariantBean;
import com.garnorio.licensescanner.beans.pojo.MatchedVariantBean;
import com.garnorio.licensescanner.beans.pojo.Region;
import com.garnorio.licensescanner.beans.pojo.Regionable;
import com.garnorio.licensescanner.beans.pojo.SummaryMatchedVariant;
import com.garnorio.licensescanner.beans.pojo.VSLBean;
import com.garnorio.licensescanner.beans.pojo.VSLFamilyBean;
import com.garnorio.licensescanner.conf.Settings;
import com.garnorio.licensescanner.filefeeder.FileHelper;
import com.garnorio.licensescanner.filefeeder.OneTimeFileSystemFeeder;
import com.garnorio.licensescanner.scanner.CoalescingFingerprintScanner;
import com.garnorio.licensescanner.scanner.VSLFamilyScanner;
import com.garnorio.licensescanner.scanner.VSLScanner;
import com.garnorio.licensescanner.util.LScanUtils;
import com.garnorio.licensescanner.util.VSLUtils;
import com.google.common.base.Stopwatch;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the files supplied by the file feeder through the fingerprint and VSL
 * scanners, groups the matches into regions, logs them and keeps summary
 * counts of the matches found.
 */
public class OneTimeWorker {
	private Logger log = LoggerFactory.getLogger(OneTimeWorker.class);
	private CoalescingFingerprintScanner fpScanner;
	private OneTimeFileSystemFeeder ff;
	private Settings settings;
	// results of the most recently processed file
	List<Region> foundRegions = null;
	List<List<BucketMatch>> foundSortedFingerprintRegions = null;
	// the following summary object is used to count occurrences of
	// given matches
	private Map<SummaryMatchedVariant, Integer> summary = new HashMap<SummaryMatchedVariant, Integer>();
	/**
	 * Counts VSL hits keyed by license ID and name; this map is filled only when the summary
	 * setting is on.
	 */
	private Map<SummaryMatchedVariant, Integer> vslSummary = new HashMap<SummaryMatchedVariant, Integer>();
	/**
	 * Counts VSL family hits keyed by family ID and family name, which is why printSummary reads
	 * getLicenseFamilyName for this map.
	 */
	private Map<SummaryMatchedVariant, Integer> vslFamilySummary = new HashMap<SummaryMatchedVariant, Integer>();
	/**
	 * The four lookup maps are read with get for every logged or counted match; an ID missing from
	 * its map yields null, and the chained getName call then throws.
	 */
	private Map<Integer, LicenseBean> licensesByLicenseID = null;
	private Map<Integer, LicenseBean> licensesByVariantID = null;
	private Map<Integer, LicenseVariantBean> variantsByVariantID = null;
	private Map<Integer, LicenseFamilyBean> licenseFamiliesByLicenseFamilyID = null;
	/**
	 * The VSL scanners are never handed the file here; processFile only reads the sets they hold
	 * once the fingerprint scan has run.
	 */
	private VSLScanner vslScanner = null;
	private VSLFamilyScanner vslFamilyScanner = null;

	/**
	 * Constructor. Takes the file feeder, the scanners, the settings and the
	 * lookup maps used to resolve matches to license names.
	 */
	public OneTimeWorker(CoalescingFingerprintScanner fpScanner, OneTimeFileSystemFeeder ff, Settings settings,
			Map<Integer, LicenseBean> licensesByLicenseID, Map<Integer, LicenseBean> licensesByVariantID,
			Map<Integer, LicenseVariantBean> variantsByVariantID,
			Map<Integer, LicenseFamilyBean> licenseFamiliesByLicenseFamilyID, VSLScanner vslScanner,
			VSLFamilyScanner vslFamilyScanner) {
		super();
		// References are stored as given, with no copying or null checks, so a null scanner or map
		// fails only when a file is processed.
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
	 * The method that does the actual work.
	 */
	public void processDownload() {
		// run over the downloaded files and compare them to known licenses
		ff.loadFileList();
		// The loop stops on the first null from next(), so an empty list processes no files but
		// still prints the summary when it is enabled.
		FileHelper fh = ff.next();
		while (fh != null) {
			processFile(fh);
			fh = ff.next();
		}

		// The summary is printed once, after all files, from counts accumulated across them.
		if (settings.isShowSummary()) {
			printSummary();
		}
	}

	private void processFile(FileHelper fh) {
		// An oversized file is only logged here; it is still scanned below.
		if (fh.getContent().length > settings.getMaxFileSize()) {
			// theoretically if a file was over the limit it would
			// be skipped at the feeder step
			log.info("############## NOTE ######################");
			log.info(
					"File path: {}, would normally not be scanned; it is larger than limit of {} bytes (it is {} bytes)",
					fh.getPath(), settings.getMaxFileSize(), fh.getContent().length);
			log.info("############## NOTE ######################");
		}
		Set<VSLBean> foundVSLBeans = null;
		Set<VSLFamilyBean> foundVSLFamilyBeans = null;
		List<List<BucketMatch>> sortedFingerprintRegions = null;

		// The VSL sets come from the scanner objects rather than from this call's return value, so
		// they are read only after scanFileForLicenses has run for this file.
		sortedFingerprintRegions = fpScanner.scanFileForLicenses(fh);
		foundVSLBeans = vslScanner.getFoundVSLBeans();
		foundVSLFamilyBeans = vslFamilyScanner.getFoundVSLFamilyBeans();
		// filter out smaller objects found inside larger objects
		foundVSLBeans = VSLUtils.retainOnlyLargestOverlappingVSLs(foundVSLBeans);
		foundVSLFamilyBeans = VSLUtils.retainOnlyLargestOverlappingVSLFams(foundVSLFamilyBeans);
		// group the fingerprint and VSL matches into regions
		List<Region> regions = LScanUtils.organizeIntoRegions(sortedFingerprintRegions, foundVSLBeans,
				foundVSLFamilyBeans);
		// These fields are overwritten for every file; processOneFileAndGetResults reads them
		// right after processFile, so they describe only the latest file.
		foundRegions = regions;
		foundSortedFingerprintRegions = sortedFingerprintRegions;

		// The summary maps are updated only through this call, so logging and counting always
		// happen together.
		logAndStoreMatches(fh, regions, sortedFingerprintRegions);
	}

	/**
	 * Unlike processDownload, this prints the summary after a single file, but the counts still
	 * include every earlier file processed by this worker.
	 */
	public void processOneFile(FileHelper fh) {
		processFile(fh);
		if (settings.isShowSummary()) {
			printSummary();
		}
	}

	/**
	 * Processes a single file and returns the timing, summary and match
	 * results in a DldResultsBean.
	 */
	public DldResultsBean processOneFileAndGetResults(FileHelper fh) {
		DldResultsBean resBean = null;
		DldSummaryResultsBean summaryResBean = null;
		// The timing covers the whole of processFile, including logging and summary updates, not
		// only the scan.
		Stopwatch sw = Stopwatch.createStarted();
		processFile(fh);
		sw.stop();
		// convert to ms
		long elapsedTimeMillis = sw.elapsed(TimeUnit.MILLISECONDS);
		log.debug("Creating dld summary results and results beans");
		// The summary bean receives the worker's own maps, whose counts cover all files processed
		// so far, while the region lists describe only this file.
		summaryResBean = new DldSummaryResultsBean(summary, vslSummary, vslFamilySummary);
		resBean = new DldResultsBean(fh.getPath(), elapsedTimeMillis, summaryResBean, foundRegions,
				foundSortedFingerprintRegions, variantsByVariantID, licensesByVariantID, licensesByLicenseID,
				licenseFamiliesByLicenseFamilyID);
		return resBean;
	}

	private void logAndStoreMatches(FileHelper fh, List<Region> regions,
			List<List<BucketMatch>> sortedFingerprintRegions) {
		// With no regions, nothing is logged or counted for the file, and no alternate fingerprint
		// matches are printed either.
		if (regions == null || regions.isEmpty()) {
			return;
		}
		log.debug(" ");
		log.debug("=============== FILE: " + fh.getPath());
		for (Region region : regions) {
			log.debug(" ");
			log.debug("========= REGION: " + region.getRegion() + " (from byte " + region.getStartByte() + " to "
					+ region.getEndByte() + ")");
			for (Regionable regionable : region.getRegionables()) {
				if (regionable instanceof VSLFamilyBean) {
					VSLFamilyBean foundVSLFamilyBean = (VSLFamilyBean) regionable;
					// The family name is looked up by family ID, so that ID must be present in the
					// family map or getName throws.
					log.debug("VSL FAMILY MATCH: " + licenseFamiliesByLicenseFamilyID
							.get(foundVSLFamilyBean.getLicenseFamilyID()).getName() + ", actual vsl text: \""
							+ new String(foundVSLFamilyBean.getVsl()) + "\"" + " from byte "
							+ foundVSLFamilyBean.getStartByte() + " to " + foundVSLFamilyBean.getEndByte());
					// if showing summary, add to summary map
					if (settings.isShowSummary()) {
						// construct temporary MatchedVariantBean object
						// so can use existent method to add to
						// summary map
						MatchedVariantBean mv = new MatchedVariantBean();
						// Only the family ID and name are set. The family branch of addToSummary
						// is therefore taken only if the bean's license ID reads -100 without
						// being set.
						mv.setLicenseFamilyID(foundVSLFamilyBean.getLicenseFamilyID());
						// family name is stored as license name for
						// purposes of summary
						mv.setLicenseName(
								licenseFamiliesByLicenseFamilyID.get(foundVSLFamilyBean.getLicenseFamilyID()).getName());
						addToSummary(vslFamilySummary, mv);
					}

				}
				// The instanceof checks are separate ifs, not else-ifs, so an object that is an
				// instance of more than one of these types is handled by each matching block.
				if (regionable instanceof VSLBean) {
					VSLBean foundVSLBean = (VSLBean) regionable;
					log.trace("" + fh.getPath() + " --> foundVSLBean.getLicenseID() " + foundVSLBean.getLicenseID());
					log.trace("" + fh.getPath() + " --> " + "licensesByLicenseID.get(foundVSLBean.getLicenseID()) "
							+ licensesByLicenseID.get(foundVSLBean.getLicenseID()));
					// A VSL is named through its license ID, unlike fingerprint matches, which are
					// named through the variant ID.
					log.debug("VSL MATCH: " + licensesByLicenseID.get(foundVSLBean.getLicenseID()).getName()
							+ " actual vsl text: \"" + new String(foundVSLBean.getVsl()) + "\"" + " from byte "
							+ foundVSLBean.getStartByte() + " to " + foundVSLBean.getEndByte());
					// if showing summary, add to summary map
					if (settings.isShowSummary()) {
						// create temporary MatchedVariantBean object to use
						// existent method to add to summary
						MatchedVariantBean mv = new MatchedVariantBean();
						mv.setLicenseID(foundVSLBean.getLicenseID());
						mv.setLicenseName(licensesByLicenseID.get(foundVSLBean.getLicenseID()).getName());
						addToSummary(vslSummary, mv);
					}
				}
				// Fingerprint matches are counted whether or not the summary setting is on, while
				// both VSL kinds are counted only when it is on.
				if (regionable instanceof BucketMatch) {
					BucketMatch bucketMatch = (BucketMatch) regionable;
					// printMatch logs nothing unless individual file matches are enabled, but the
					// count below is kept either way.
					printMatch(fh, bucketMatch);
					// add to summary map
					addToSummary(summary, bucketMatch);
				}
			}
			// print the alternate fingerprint matches for this region
			if (settings.isShowAlternateMatches()) {
				if (sortedFingerprintRegions != null && !sortedFingerprintRegions.isEmpty()) {
					// iterate through list of all best 1 bucketmatches
					for (List<BucketMatch> buckets : sortedFingerprintRegions) {
						// Each inner list is tied to the region by its first element's region.
						// get(0) throws on an empty inner list, so every list must hold at least
						// one match.
						if (buckets.get(0).getRegion() == region.getRegion()) {
							// okay, we've got the set of bucketMatches for this
							// region
							// print all but the first (which was the actual
							// match)
							int i = 0;
							// The first entry is the match already logged for the region, so the
							// counter skips index 0. With a list of three matches, only the second
							// and third are printed.
							for (BucketMatch bucket : buckets) {
								if (i != 0) {
									printMatch(fh, bucket);
								}
								i++;
							}
						}
					}
				}
			}
		}
	}

	private void printMatch(FileHelper scannedFile, BucketMatch bucketMatch) {
		// The trace lines print the raw lookup results, so a null from either map shows up there
		// before the debug line calls getName on it.
		if (settings.isShowIndividualFileMatches())
		{
			log.trace("region start index: " + bucketMatch.getFirstIndex() + ", region last index "
					+ bucketMatch.getLastIndex());
			String scannedFileName = scannedFile.getPath();
			log.trace(scannedFileName + " --> [regionMatch.getLicenseVariantID()] "
					+ bucketMatch.getLicenseVariantID());
			log.trace(scannedFileName + " --> "
					+ "[licensesByVariantID.get(regionMatch.getLicenseVariantID())] "
					+ licensesByVariantID.get(bucketMatch.getLicenseVariantID()));
			log.trace(scannedFileName + " --> "
					+ "[variantsByVariantID.get(regionMatch.getLicenseVariantID())] "
					+ variantsByVariantID.get(bucketMatch.getLicenseVariantID()));
			// Needs the variant ID in both licensesByVariantID and variantsByVariantID. The output
			// gives the license name, then the variant name in parentheses, then the strength
			// followed by a percent sign and the byte span.
			log.debug("FINGERPRINT MATCH: [license_variant_id: " + bucketMatch.getLicenseVariantID() + "] "
					+ licensesByVariantID.get(bucketMatch.getLicenseVariantID()).getName() + " ("
					+ variantsByVariantID.get(bucketMatch.getLicenseVariantID()).getName() + ") "
					+ bucketMatch.getMatchStrength() + "% from byte " + bucketMatch.getStartByte() + " to "
					+ bucketMatch.getEndByte());
		}
	}

	/**
	 * The key is built from the license that owns the matched variant, not from the variant
	 * itself. If SummaryMatchedVariant equality follows these fields, two different variants of
	 * one license add to one count. The summary parameter shadows the field, so the caller's map
	 * is the one updated.
	 */
	private void addToSummary(Map<SummaryMatchedVariant, Integer> summary, BucketMatch regionMatch) {
		SummaryMatchedVariant smv = new SummaryMatchedVariant(
				licensesByVariantID.get(regionMatch.getLicenseVariantID()).getLicenseID(),
				licensesByVariantID.get(regionMatch.getLicenseVariantID()).getName());
		// A new key starts at 1 and each repeat increments it, so three matches of the same
		// license leave a value of 3.
		if (summary.containsKey(smv)) {
			int num = summary.get(smv);
			num++;
			summary.put(smv, num);
		} else {
			summary.put(smv, 1);
		}
	}

	private void addToSummary(Map<SummaryMatchedVariant, Integer> summary, MatchedVariantBean mvb) {
		SummaryMatchedVariant smv = new SummaryMatchedVariant();
		// A license ID of -100 selects the family branch, which fills the family fields; any other
		// value fills the license fields. In both branches the name arrives in mvb's license name
		// field.
		if (mvb.getLicenseID() == -100) {
			smv.setLicenseFamilyID(mvb.getLicenseFamilyID());
			smv.setLicenseFamilyName(mvb.getLicenseName());
		} else {
			smv.setLicenseID(mvb.getLicenseID());
			smv.setLicenseName(mvb.getLicenseName());
		}
		if (summary.containsKey(smv)) {
			int num = summary.get(smv);
			num++;
			summary.put(smv, num);
		} else {
			summary.put(smv, 1);
		}
	}

	/**
	 * Prints a summary of the scanned content.
	 */
	public void printSummary() {
		// Each of the three sections is ordered by count, highest first, through
		// reverseSortByValue; the stored maps themselves stay unordered.
		log.debug("");
		log.debug("====================== SUMMARY =====================");
		log.debug("");
		log.debug("FINGERPRINT MATCHES");
		log.debug("");
		log.debug("occurrences license");
		log.debug("----------- --------------------------------");
		Map<SummaryMatchedVariant, Integer> orderedSummary = reverseSortByValue(summary);
		for (Map.Entry<SummaryMatchedVariant, Integer> e : orderedSummary.entrySet()) {
			SummaryMatchedVariant smv = e.getKey();
			// %11d right-aligns the count in the eleven-character occurrences column, so 42 prints
			// as nine spaces followed by 42.
			log.debug(String.format("%11d", e.getValue()) + " " + smv.getLicenseName());
		}
		log.debug("");
		log.debug("VSL MATCHES (LICENSES VERSIONS SPECIFIED)");
		log.debug("");
		log.debug("occurrences license");
		log.debug("----------- --------------------------------");
		Map<SummaryMatchedVariant, Integer> orderedVSLSummary = reverseSortByValue(vslSummary);
		for (Map.Entry<SummaryMatchedVariant, Integer> e : orderedVSLSummary.entrySet()) {
			SummaryMatchedVariant smv = e.getKey();
			log.debug(String.format("%11d", e.getValue()) + " " + smv.getLicenseName());
		}
		log.debug("");
		log.debug("VSL FAMILY MATCHES (LICENSE VERSIONS NOT SPECIFIED)");
		log.debug("");
		log.debug("occurrences license");
		log.debug("----------- --------------------------------");
		Map<SummaryMatchedVariant, Integer> orderedVSLFamilySummary = reverseSortByValue(vslFamilySummary);
		for (Map.Entry<SummaryMatchedVariant, Integer> e : orderedVSLFamilySummary.entrySet()) {
			SummaryMatchedVariant smv = e.getKey();
			// Family keys carry only the family fields, so the family name is read here instead of
			// the license name.
			log.debug(String.format("%11d", e.getValue()) + " " + smv.getLicenseFamilyName());
		}
	}

	/**
	 * Returns a copy of the map ordered from the highest value to the lowest.
	 */
	private Map<SummaryMatchedVariant, Integer> reverseSortByValue(final Map<SummaryMatchedVariant, Integer> map) {
		// The entries are copied into a list because a Map cannot be sorted in place.
		List<Map.Entry<SummaryMatchedVariant, Integer>> list = new LinkedList<Map.Entry<SummaryMatchedVariant, Integer>>(
				map.entrySet());
		// Collections.sort is stable, so entries with equal counts keep the iteration order of the
		// source HashMap, which is not defined.
		Collections.sort(list, new Comparator<Map.Entry<SummaryMatchedVariant, Integer>>() {
			@Override
			public int compare(Map.Entry<SummaryMatchedVariant, Integer> first,
					Map.Entry<SummaryMatchedVariant, Integer> second) {

				// note the reversal of first and second in order to sort from
				// high to low; not a mistake
				double firstValue = first.getValue();
				// Values are widened to double before comparing; every int converts exactly, so
				// the result is the same as comparing the ints. For example, counts 1, 5 and 3
				// sort to 5, 3, 1.
				double secondValue = second.getValue();
				if (firstValue < secondValue) {
					return 1;
				} else if (firstValue > secondValue) {
					return -1;
				} else {
					return 0;
				}
			}
		});

		// A LinkedHashMap keeps insertion order, so iterating over the result returns the sorted
		// order.
		Map<SummaryMatchedVariant, Integer> result = new LinkedHashMap<SummaryMatchedVariant, Integer>();
		for (Map.Entry<SummaryMatchedVariant, Integer> entry : list) {
			result.put(entry.getKey(), entry.getValue());
		}
		return result;
	}

	/**
	 * Returns the live map, not a copy, so changes made by a caller affect later counts and
	 * printing; the same holds for the two getters below.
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
