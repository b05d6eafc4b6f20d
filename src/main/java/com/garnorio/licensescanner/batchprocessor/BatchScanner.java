/*
 * Scans batches of file contents for licenses and returns the findings as one BatchResults. The
 * Settings constructor loads the fingerprint, variant, license and per-variant count tables once,
 * then builds a fingerprint scanner and passes it the VSL and VSL family scanners as
 * CharacterListeners. For each file with content, processFiles runs the fingerprint scan and reads
 * what the two VSL scanners found. It trims overlapping VSL matches, organizes the results into
 * regions and stamps each record with the file's identifiers. The timing counters are reset at the
 * start of every call.
 */
package com.garnorio.licensescanner.batchprocessor;

import com.garnorio.licensescanner.LScanD;
import com.garnorio.licensescanner.beans.pojo.BatchResults;
import com.garnorio.licensescanner.beans.pojo.BucketMatch;
import com.garnorio.licensescanner.beans.pojo.FingerprintBean;
import com.garnorio.licensescanner.beans.pojo.LicenseBean;
import com.garnorio.licensescanner.beans.pojo.LicenseVariantBean;
import com.garnorio.licensescanner.beans.pojo.VSLBean;
import com.garnorio.licensescanner.beans.pojo.VSLFamilyBean;
import com.garnorio.licensescanner.conf.Settings;
import com.garnorio.licensescanner.dao.LicenseDao;
import com.garnorio.licensescanner.dao.LicenseDaoPostgresImpl;
import com.garnorio.licensescanner.filefeeder.FileHelper;
import com.garnorio.licensescanner.scanner.CharacterListener;
import com.garnorio.licensescanner.scanner.CoalescingFingerprintScanner;
import com.garnorio.licensescanner.scanner.VSLFamilyScanner;
import com.garnorio.licensescanner.scanner.VSLScanner;
import com.garnorio.licensescanner.util.DBUtils;
import com.garnorio.licensescanner.util.LScanUtils;
import com.garnorio.licensescanner.util.VSLUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.ibatis.session.SqlSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**BatchScanner scans batches of files for licenses.
 * The fingerprint data is loaded from the database once,
 * on construction, and used locally during the scan.
 * This guy passively waits for work,
 * rather than actively seeking it.
 */
public class BatchScanner implements BatchProcessor {

	private Logger log = LoggerFactory
			.getLogger(getClass());

	private Settings settings;
	/**
	 * Built by the Settings constructor; with the no-argument constructor these must be set
	 * through the setters before processFiles runs.
	 */
	private CoalescingFingerprintScanner fpScanner = null;
	private VSLScanner vslScanner = null;
	private VSLFamilyScanner vslFamilyScanner = null;
	/**
	 * Maps a license variant ID to its license; storeFPScanResultsInRAM uses it to fill in the
	 * license ID of each fingerprint region.
	 */
	private Map<Integer, LicenseBean> licensesByVariantID = null;

	/**
	 * Milliseconds spent inside the fingerprint scan, summed over the files of the last
	 * processFiles call.
	 */
	private long totalTimeToScanFilesJava = 0;
	/**
	 * Milliseconds from the end of each scan to the end of storing that file's results, summed the
	 * same way.
	 */
	private long totalTimeToSaveResultsInRAMJava = 0;
	/**
	 * Wall-clock milliseconds of the whole last processFiles call, skipped files included.
	 */
	private long totalElapsedTime = 0;
	/**
	 * Counts only files that had content in the last call.
	 */
	private int numberOfFilesScanned = 0;

	/**
	 * Leaves all scanners, settings and maps null.
	 */
	public BatchScanner() {
		
	}
	
	public BatchScanner(Settings settings) {
		this.settings = settings;
		// The session is only needed while the tables load and is closed at the end of the
		// constructor.
		SqlSession mainLicenseSQLMap = DBUtils.initLicenseSQLMap(settings, "mybatis/mybatis-config.xml");
		LicenseDao licenseDao = new LicenseDaoPostgresImpl(mainLicenseSQLMap);
		Map<Long, Map<Integer, List<FingerprintBean>>> workingFingerprints
			= LScanD.loadWorkingFingerprintsTable(mainLicenseSQLMap);
		Map<Integer, LicenseVariantBean> variantsByVariantID
			= LScanD.loadVariantsByVariantID(mainLicenseSQLMap);
		licensesByVariantID = LScanD.loadLicensesByVariantID(mainLicenseSQLMap);
		Map<Integer, Integer> numberOfFingerprintsPerVariantID
			= LScanD.loadNumberOfFingerprintsPerVariantID(mainLicenseSQLMap);
		// Both VSL scanners go to the fingerprint scanner as CharacterListeners; the same
		// instances stay in fields so their findings can be read after each scan.
		List<CharacterListener> vslScanners = null;
		vslScanners = new ArrayList<CharacterListener>();
		vslScanner = new VSLScanner(licenseDao, settings);
		vslFamilyScanner = new VSLFamilyScanner(licenseDao);
		vslScanners.add(vslScanner);
		vslScanners.add(vslFamilyScanner);
		fpScanner = new CoalescingFingerprintScanner(workingFingerprints,
				licensesByVariantID, variantsByVariantID, numberOfFingerprintsPerVariantID, 
				vslScanners, settings);
		// The LicenseDao handed to both VSL scanners wraps this same session.
		mainLicenseSQLMap.close();
	}
	
	/**Removes benchmarking data in RAM.
	 */
	public void reset() {
		totalTimeToScanFilesJava = 0;
		totalTimeToSaveResultsInRAMJava = 0;
		totalElapsedTime = 0;
		numberOfFilesScanned = 0;
	}

	/**
	 * Returns BatchResults
	 */
	@Override
	public BatchResults processFiles(List<FileHelper> files) {
		List<VSLBean> allFoundVSLBeans = new ArrayList<VSLBean>();
		List<VSLFamilyBean> allFoundVSLFamilyBeans = new ArrayList<VSLFamilyBean>();
		List<BucketMatch> allFinalFingerprintRegions = new ArrayList<BucketMatch>();
		
		long startTime = System.currentTimeMillis();
		// Counters are cleared here, so the getters report only this batch.
		reset();
		long time = 0;
		for (FileHelper fh:files) {
			List<List<BucketMatch>> sortedFingerprintRegions = null;
			Set<VSLBean> foundVSLBeans = null;
			Set<VSLFamilyBean> foundVSLFamilyBeans = null;

			time = System.currentTimeMillis();
			// Files with null content are skipped outright: no placeholder is stored and
			// numberOfFilesScanned does not grow.
			if (fh.getContent() == null) {
				log.debug("md5sum {} had no content; skipping", fh.getMd5sum());
				continue;
			}

			// VSL results are read after this call from the scanner instances registered with
			// fpScanner at construction.
			sortedFingerprintRegions = fpScanner.scanFileForLicenses(fh);

			totalTimeToScanFilesJava += System.currentTimeMillis() - time;
			time = System.currentTimeMillis();
			
			foundVSLBeans = vslScanner.getFoundVSLBeans();
			foundVSLFamilyBeans = vslFamilyScanner.getFoundVSLFamilyBeans();

			//Filter out smaller, overlapping VSLs.
			foundVSLBeans = VSLUtils.retainOnlyLargestOverlappingVSLs(foundVSLBeans);
			foundVSLFamilyBeans = VSLUtils.retainOnlyLargestOverlappingVSLFams(foundVSLFamilyBeans);
			
			// Runs on the trimmed sets before storing, so the store methods see the objects after
			// this step.
			LScanUtils.organizeIntoRegions(sortedFingerprintRegions, foundVSLBeans, foundVSLFamilyBeans);
			
			// Each store method appends to a batch-wide list, adding a zero-ID placeholder when
			// the file has no findings of that kind.
			storeVSLResultsInRAM(fh, foundVSLBeans, allFoundVSLBeans);
			storeVSLFamilyResultsInRAM(fh, foundVSLFamilyBeans, allFoundVSLFamilyBeans);
			storeFPScanResultsInRAM(fh, sortedFingerprintRegions, allFinalFingerprintRegions);

			totalTimeToSaveResultsInRAMJava += System.currentTimeMillis() - time;
			numberOfFilesScanned++;
		}
		totalElapsedTime = System.currentTimeMillis() - startTime;
		
		// Each list holds the records of every file with content, in the order of files.
		return new BatchResults(allFinalFingerprintRegions, allFoundVSLBeans, allFoundVSLFamilyBeans);
	}
	
	/**Stamps the found VSL matches with the file's md5sum,
	 * version run ID and md5sum ID and adds them to allFoundVSLBeans.
	 * A file without matches gets a single record with license ID 0.
	 * @param scannedFile FileHelper
	 * @param foundVSLBeans the VSL matches found in the file
	 * @param allFoundVSLBeans the collected results
	 */
	private void storeVSLResultsInRAM(FileHelper scannedFile,
			Set<VSLBean> foundVSLBeans, List<VSLBean> allFoundVSLBeans) {
		// License ID 0 marks a file without VSL matches; special note 1 flags files larger than
		// the configured maximum, e.g. size 2000 with maximum 1000 gives 1, size 1000 gives 0.
		if (foundVSLBeans == null || foundVSLBeans.size() == 0) {
			VSLBean matchStrengthResult = new VSLBean();
			matchStrengthResult.setMd5sum(scannedFile.getMd5sum());
			matchStrengthResult.setLicenseID(0);
			matchStrengthResult.setVersionRunID(settings.getVersionRunID());
			matchStrengthResult
					.setSpecialNoteID(scannedFile.getFileSize() > settings
							.getMaxFileSize() ? 1 : 0);
			matchStrengthResult.setMd5sumID(scannedFile.getMd5sumID());
			allFoundVSLBeans.add(matchStrengthResult);
		} else {
			// The found beans themselves are stamped and added; no copies are made.
			for (VSLBean matchStrengthResult : foundVSLBeans) {
				matchStrengthResult.setMd5sum(scannedFile.getMd5sum());
				matchStrengthResult.setVersionRunID(settings.getVersionRunID());
				matchStrengthResult.setMd5sumID(scannedFile.getMd5sumID());
				allFoundVSLBeans.add(matchStrengthResult);
			}
		}
	}

	/**Stamps the found VSL family matches with the file's md5sum,
	 * version run ID and md5sum ID and adds them to allFoundVSLFamilyBeans.
	 * A file without matches gets a single record with license family ID 0.
	 * @param scannedFile FileHelper
	 * @param foundVSLFamilyBeans the VSL family matches found in the file
	 * @param allFoundVSLFamilyBeans the collected results
	 */
	private void storeVSLFamilyResultsInRAM(FileHelper scannedFile,
			Set<VSLFamilyBean> foundVSLFamilyBeans,
			List<VSLFamilyBean> allFoundVSLFamilyBeans) {
		// Same placeholder rule as for VSL matches, with license family ID 0.
		if (foundVSLFamilyBeans == null || foundVSLFamilyBeans.size() == 0) {
			VSLFamilyBean matchStrengthResult = new VSLFamilyBean();
			matchStrengthResult.setMd5sum(scannedFile.getMd5sum());
			matchStrengthResult.setLicenseFamilyID(0);
			matchStrengthResult.setVersionRunID(settings.getVersionRunID());
			matchStrengthResult
					.setSpecialNoteID(scannedFile.getFileSize() > settings
							.getMaxFileSize() ? 1 : 0);
			matchStrengthResult.setMd5sumID(scannedFile.getMd5sumID());
			allFoundVSLFamilyBeans.add(matchStrengthResult);
		} else {
			for (VSLFamilyBean matchStrengthResult : foundVSLFamilyBeans) {
				matchStrengthResult.setMd5sum(scannedFile.getMd5sum());
				matchStrengthResult.setVersionRunID(settings.getVersionRunID());
				matchStrengthResult.setMd5sumID(scannedFile.getMd5sumID());
				allFoundVSLFamilyBeans.add(matchStrengthResult);
			}
		}
	}

	private void storeFPScanResultsInRAM(FileHelper scannedFile, List<List<BucketMatch>> regions,
			List<BucketMatch> allFinalFingerprintRegions) {
		// IDs and match strength are 0, and the special note uses the same size rule as the VSL
		// records.
		if (regions == null || regions.size() == 0) {
			//Store a blank record for a file without matches.
			BucketMatch bucketMatch = new BucketMatch();
			bucketMatch.setMd5sum(scannedFile.getMd5sum());
			bucketMatch.setLicenseID(0);
			bucketMatch.setLicenseVariantID(0);
			bucketMatch.setMatchStrength(0d);
			bucketMatch.setVersionRunID(settings.getVersionRunID());
			bucketMatch.setSpecialNoteID(scannedFile.getFileSize() > settings.getMaxFileSize() ? 1 : 0);
			bucketMatch.setMd5sumID(scannedFile.getMd5sumID());
			allFinalFingerprintRegions.add(bucketMatch);
		} else {
			// Only each region's first BucketMatch is stored; the others in the list are dropped.
			for (List<BucketMatch> region:regions) {
				//The first BucketMatch represents the region.
				BucketMatch regionMatch = region.get(0);
				regionMatch.setFingerprints(null); //Don't hold on to these fingerprints any further.
				// A variant ID absent from licensesByVariantID makes get return null, and this
				// line then throws a NullPointerException.
				Integer matchStrengthResultLicenseID = new Integer(licensesByVariantID.get(regionMatch.getLicenseVariantID()).getLicenseID());
				regionMatch.setLicenseID(matchStrengthResultLicenseID);
				allFinalFingerprintRegions.add(regionMatch);
			}
		}
	}

	public Settings getSettings() {
		return settings;
	}

	public void setSettings(Settings settings) {
		this.settings = settings;
	}

	public CoalescingFingerprintScanner getFpScanner() {
		return fpScanner;
	}

	public void setFpScanner(CoalescingFingerprintScanner fpScanner) {
		this.fpScanner = fpScanner;
	}

	public VSLScanner getVslScanner() {
		return vslScanner;
	}

	public void setVslScanner(VSLScanner vslScanner) {
		this.vslScanner = vslScanner;
	}

	public VSLFamilyScanner getVslFamilyScanner() {
		return vslFamilyScanner;
	}

	public void setVslFamilyScanner(VSLFamilyScanner vslFamilyScanner) {
		this.vslFamilyScanner = vslFamilyScanner;
	}

	public Map<Integer, LicenseBean> getLicensesByVariantID() {
		return licensesByVariantID;
	}

	public void setLicensesByVariantID(
			Map<Integer, LicenseBean> licensesByVariantID) {
		this.licensesByVariantID = licensesByVariantID;
	}

	/**
	 * Values stay from the last processFiles call until the next one or a reset.
	 */
	public long getTotalTimeToScanFilesJava() {
		return totalTimeToScanFilesJava;
	}

	public long getTotalTimeToSaveResultsInRAMJava() {
		return totalTimeToSaveResultsInRAMJava;
	}

	public int getNumberOfFilesScanned() {
		return numberOfFilesScanned;
	}
	
	public long getTotalElapsedTime() {
		return totalElapsedTime;
	}
	
}
