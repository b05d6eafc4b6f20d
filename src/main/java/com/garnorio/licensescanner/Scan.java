/*
 * Command-line entry point that turns options into a Settings object, loads the license tables
 * from the database into in-memory maps through a MyBatis-backed DAO, and runs one scan. Parsing
 * must finish first, because the database session, scanners, feeder and worker all read the same
 * Settings. The loaded maps, two VSL scanners and a coalescing fingerprint scanner are then handed
 * to a OneTimeWorker. That worker walks a file-system path given as the first positional argument,
 * or processes a single file fetched by number when --file-number is given.
 */
package com.garnorio.licensescanner;

import com.garnorio.licensescanner.beans.pojo.FingerprintBean;
import com.garnorio.licensescanner.beans.pojo.LicenseBean;
import com.garnorio.licensescanner.beans.pojo.LicenseFamilyBean;
import com.garnorio.licensescanner.beans.pojo.LicenseVariantBean;
import com.garnorio.licensescanner.conf.Settings;
import com.garnorio.licensescanner.dao.LicenseDao;
import com.garnorio.licensescanner.dao.LicenseDaoPostgresImpl;
import com.garnorio.licensescanner.filefeeder.FileHelper;
import com.garnorio.licensescanner.filefeeder.OneTimeFileSystemFeeder;
import com.garnorio.licensescanner.scanner.CharacterListener;
import com.garnorio.licensescanner.scanner.CoalescingFingerprintScanner;
import com.garnorio.licensescanner.scanner.VSLFamilyScanner;
import com.garnorio.licensescanner.scanner.VSLScanner;
import com.garnorio.licensescanner.util.DBUtils;
import com.garnorio.licensescanner.util.Utils;
import com.garnorio.licensescanner.worker.OneTimeWorker;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.lang.BooleanUtils;
import org.apache.ibatis.session.SqlSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Scan {
	private static Logger log = LoggerFactory.getLogger(Scan.class);

    /**
     * Any parse error, a failed weight check or a missing path ends the process with exit status
     * 1, and --help exits with 0, so nothing after parsing runs on those paths.
     */
    public static void main(String[] argv) {
		// CLI PARSING

		Options options = new Options();

		options.addOption("h", "help", false, "print help");
		options.addOption("s", "license-db-schema", true, "license db schema");
		options.addOption("H", "license-db-host", true, "license db host");
		options.addOption("p", "license-db-port", true, "license db port");
		options.addOption("n", "license-db-name", true, "license db name");
		options.addOption("u", "license-db-username", true, "license db username");
		options.addOption("P", "license-db-password", true, "license db password");
		options.addOption("m", "max-file-size", true, "maximum scannable file size");
		options.addOption("b", "suppress-below", true, "suppress results below this percentage");
		options.addOption("a", "suppress-above", true, "suppress results above this percentage");
		// The options here take a value rather than acting as flags, so the booleans are written
		// as, for example, "-v true" or "-S no".
		options.addOption("v", "scan-for-vsls", true, "scan for vsls");
		options.addOption("i", "show-individual-file-matches",true,"show individual file matches");
		options.addOption("A", "show-alternate-matches", true, "show alternate matches");
		options.addOption("S", "show-summary", true, "show summary");
		// When this option is present, the positional path is ignored entirely and
		// startingFileName stays null, which later selects the database branch.
		options.addOption("N", "file-number", true, "scan file number from db rather than files from file system");

		options.addOption(null, "fps-for-variant-weight", true, "XXX: explain later");
		options.addOption(null, "largest-bucket-size-weight", true, "XXX: explain later");
		options.addOption(null, "delta-wiggle-room", true, "XXX: explain later");
		// Takes no argument; only its presence is checked further down.
		options.addOption(null, "avoid-symlinks", false, "VERY SLOW: tests if files are symlinks before considering them");
				
		// create the parser
		CommandLineParser parser = new PosixParser();
		// Left null only until parse succeeds; the catch exits, so cmd is non-null from here on.
		CommandLine cmd = null;
		try {
			cmd = parser.parse(options, argv);
		} catch (ParseException e1) {
			e1.printStackTrace(System.err);
			System.exit(1); // error out
		}
		
		// hasOption accepts the long name even when the short form "-h" was typed.
		if ( cmd.hasOption("help") ) {
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp("ScanForFingerprints",options);
			System.exit(0);
		} 
				
		log.debug("Logger class: {}", log.getClass());

		Settings settings = new Settings();
		
		{
			ClassLoader cl = ClassLoader.getSystemClassLoader();
			 
			// On runtimes where the system loader is not a URLClassLoader, the empty array means
			// no classpath entries are logged.
			URL[] urls = cl instanceof URLClassLoader ? ((URLClassLoader)cl).getURLs() : new URL[0];
			 
			for(URL url: urls){
				log.debug(url.getFile());
			}
		}

		settings.setLicenseDBSchema(cmd.getOptionValue("license-db-schema", "lscan2"));
		log.info("license db schema: " + settings.getLicenseDBSchema());
		
		settings.setLicenseDBHost(cmd.getOptionValue("license-db-host", "localhost"));
		log.info("license db host: " + settings.getLicenseDBHost());
		
		settings.setLicenseDBPort(cmd.getOptionValue("license-db-port", "5432"));
		log.info("license db port: " + settings.getLicenseDBPort());
		
		settings.setLicenseDBName(cmd.getOptionValue("license-db-name", "spider_db_lscan"));
		log.info("license db name: " + settings.getLicenseDBName());
		
		settings.setLicenseDBUsername(cmd.getOptionValue("license-db-username", "lscan_user"));
		log.info("license db username: " + settings.getLicenseDBUsername());
		
		// The password is stored but, unlike the other connection values, masked in the log.
		settings.setLicenseDBPassword(cmd.getOptionValue("license-db-password", "DB_PASSWORD_PLACEHOLDER"));
		log.info("license db password: ********");
		
		// The default is passed as the plain text "512000" and goes through the same size
		// conversion as a user-supplied value.
		String maxFileSizeStr = cmd.getOptionValue("max-file-size", Long.toString(512000));
		settings.setMaxFileSize(Utils.humanReadableSizeToInt(maxFileSizeStr));
		log.info("ignoring files larger than " + settings.getMaxFileSize());
		
		String suppressBelowStr = cmd.getOptionValue("suppress-below", Double.toString(50));
		settings.setSuppressBelow(Double.parseDouble(suppressBelowStr));
		log.info("suppressing matches below " + settings.getSuppressBelow() + "%");

		// The default is Double.MAX_VALUE turned into text and parsed back, so an omitted option
		// yields that same double.
		String suppressAboveStr = cmd.getOptionValue("suppress-above", Double.toString(Double.MAX_VALUE));
		settings.setSuppressAbove(Double.parseDouble(suppressAboveStr));
		log.info("suppressing matches above " + settings.getSuppressAbove() + "%");

		String fpsForVariantWeight = cmd.getOptionValue("fps-for-variant-weight", Double.toString(80));
		settings.setFpsForVariantWeight(Double.parseDouble(fpsForVariantWeight));
		log.info("weighting ratio of fps found in scanned document for each variant, compared to maxumim number of fps that could have been found for that same variant: " + settings.getFpsForVariantWeight() + "% of match strength");

		String largestBucketSizeWeight = cmd.getOptionValue("largest-bucket-size-weight", Double.toString(20));
		settings.setLargestBucketSizeWeight(Double.parseDouble(largestBucketSizeWeight));
		log.info("weighting ratio of fps found in a region of the scanned document for this variant compared to the count of fps from the variant in this region that had the largest number of matches: " + settings.getLargestBucketSizeWeight() + "% of match strength");


		// the two weights together must make up the whole match strength
		if ( (settings.getFpsForVariantWeight() + settings.getLargestBucketSizeWeight()) != 100.0 ) {
			log.error("fps-for-variant-weight + largest-bucket-size-weight != 100; quitting.");
			System.exit(1);
		}
		
		String showIndividualFileMatchesStr = cmd.getOptionValue("show-individual-file-matches", Boolean.toString(true));
		// BooleanUtils.toBoolean returns true only for values such as "true", "yes" or "on" in any
		// case; anything else, including a typo, becomes false rather than an error.
		settings.setShowIndividualFileMatches(BooleanUtils.toBoolean(showIndividualFileMatchesStr));
		log.info("show individual file matches? " + settings.isShowIndividualFileMatches());

		String showAlternateMatchesStr = cmd.getOptionValue("show-alternate-matches", Boolean.toString(false));
		settings.setShowAlternateMatches(BooleanUtils.toBoolean(showAlternateMatchesStr));
		log.info("show alternate file matches? " + settings.isShowAlternateMatches());
		
		String showSummaryStr = cmd.getOptionValue("show-summary", Boolean.toString(true));
		settings.setShowSummary(BooleanUtils.toBoolean(showSummaryStr));
		log.info("show summary? " + settings.isShowSummary());
		
		// Integer.parseInt throws NumberFormatException on a non-integer such as "7.5", which is
		// not caught and ends the program.
		String deltaWiggleRoomStr = cmd.getOptionValue("delta-wiggle-room", Integer.toString(700));
		settings.setDeltaWiggleRoom(Integer.parseInt(deltaWiggleRoomStr));
		log.info("delta wiggle room: " + settings.getDeltaWiggleRoom());
		
		boolean avoidSymlinks = false;	// default
		if ( cmd.hasOption("avoid-symlinks") ) {
			avoidSymlinks = true;
	    }
		
		String startingFileName = null;
		// Zero here is only a placeholder; fileNumber is read only in the branch where
		// --file-number was given.
		long fileNumber = 0;
		if (cmd.hasOption("file-number")) {
			
			String fileNumberStr =  cmd.getOptionValue("file-number");
			fileNumber = Long.parseLong(fileNumberStr);
			
			log.info("fetching file number " + fileNumber + " from database");
			
		} else {
		
			// only the first remaining argument is used
			String[] args = cmd.getArgs();
			// getArgs holds what is left after options, so "Scan -S false src" yields "src" here.
			if ( (args == null) || (args.length==0) ) {
				System.err.println("Please enter the name of a file or directory to scan; aborting.");
				System.exit(1);
			}
			
			startingFileName = args[0];
			
			if ("".equals(startingFileName)) {
				System.err.println("Please enter the name of a file or directory to scan; aborting.");
				System.exit(1);
			}
			
			System.out.println("Starting file name: \"" + startingFileName + "\"");
		}
		
		// END OF CLI PARSING


		SqlSession mainSqlMap = DBUtils.initLicenseSQLMap(settings, "mybatis/mybatis-config.xml");
		LicenseDao licenseDao = new LicenseDaoPostgresImpl(mainSqlMap);

		log.info("one moment while I load the license db into RAM...");
		
		// TODO: only load fingerprints for a set of fpdbs, not the entire license db
		System.gc();

        // This and the following loads pull whole tables into memory; the System.gc calls around
        // them only request a collection between large allocations.
        Map<Long, Map<Integer, List<FingerprintBean>>> workingFingerprints 				= licenseDao.loadWorkingFingerprintsTable();

        
        Map<Integer,LicenseVariantBean>	variantsByVariantID 							= licenseDao.loadVariantsByVariantID();
        Map<Integer,LicenseBean> licensesByVariantID 									= licenseDao.loadLicensesByVariantID();
        // Derived from the variant map rather than loaded separately, so it holds only licenses
        // that have at least one variant.
        Map<Integer,LicenseBean> licensesByLicenseID 									= makeLicensesByLicenseID(licensesByVariantID);
        Map<Integer,LicenseFamilyBean> licenseFamiliesByLicenseFamilyID 				= licenseDao.loadLicenseFamiliesByLicenseFamilyID();    	
        Map<Integer,Integer> numberOfFingerprintsPerVariantID    						= licenseDao.loadNumberOfFingerprintsPerVariantID();
        System.gc();
        
        List<CharacterListener> vslScanners = null;
        VSLScanner vslScanner = null;
        VSLFamilyScanner vslFamilyScanner = null;
        
        vslScanners 			= new ArrayList<CharacterListener>();
        System.gc();
        vslScanner 				= new VSLScanner(licenseDao, settings);
        vslFamilyScanner 		= new VSLFamilyScanner(licenseDao);
        System.gc();
        // Both VSL scanners are registered as character listeners of the fingerprint scanner, in
        // this order, and are also passed on directly to the worker.
        vslScanners.add(vslScanner);
        vslScanners.add(vslFamilyScanner);
        
        CoalescingFingerprintScanner fpScanner = null;
        fpScanner = new CoalescingFingerprintScanner(workingFingerprints, licensesByVariantID, variantsByVariantID, numberOfFingerprintsPerVariantID, vslScanners, settings);
        
        // A non-null path means positional-argument mode; the feeder receives the size limit and
        // the symlink flag parsed above.
        if ( startingFileName != null ) {
	        OneTimeFileSystemFeeder ff = new OneTimeFileSystemFeeder(settings.getMaxFileSize(),startingFileName, avoidSymlinks);
	        
	        OneTimeWorker worker = new OneTimeWorker(fpScanner, ff, settings, licensesByLicenseID, licensesByVariantID, variantsByVariantID, licenseFamiliesByLicenseFamilyID, vslScanner, vslFamilyScanner);        
	        
			worker.processDownload();
        } else {
        	   
        	// scan a single file fetched from the database instead of the file system
        	OneTimeWorker worker = new OneTimeWorker(fpScanner, null, settings, licensesByLicenseID, licensesByVariantID, variantsByVariantID, licenseFamiliesByLicenseFamilyID, vslScanner, vslFamilyScanner);
	   
        	FileHelper fh = licenseDao.getFileFromDataSource(fileNumber);
        	worker.processOneFile(fh);
        }
        
    }

	/**
	 * Re-keys licenses by their own ID, so several variants sharing one license collapse into a
	 * single entry: variants 7 and 9 both mapping to license 3 give one key, 3. If differing beans
	 * share a license ID, the one visited last in the HashMap's iteration order wins.
	 */
	public static Map<Integer,LicenseBean> makeLicensesByLicenseID(Map<Integer, LicenseBean> licensesByVariantID) {
		Map<Integer, LicenseBean> licensesByLicenseID = new HashMap<Integer, LicenseBean>();
        for ( Map.Entry<Integer, LicenseBean> m : licensesByVariantID.entrySet() ) {
        	licensesByLicenseID.put(m.getValue().getLicenseID(), m.getValue());
        }
		// Callers receive a read-only view; put or remove on it throws
		// UnsupportedOperationException.
		return Collections.unmodifiableMap(licensesByLicenseID);
	}
}
