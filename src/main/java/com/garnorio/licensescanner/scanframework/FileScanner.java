package com.garnorio.licensescanner.scanframework;

import com.garnorio.licensescanner.beans.hub.FileContentsBean;
import com.garnorio.licensescanner.beans.pojo.DldResultsBean;
import com.garnorio.licensescanner.beans.pojo.LicenseBean;
import com.garnorio.licensescanner.beans.pojo.LicenseFamilyBean;
import com.garnorio.licensescanner.beans.pojo.LicenseVariantBean;
import com.garnorio.licensescanner.conf.Settings;
import com.garnorio.licensescanner.exception.DldException;
import com.garnorio.licensescanner.filefeeder.FileHelper;
import com.garnorio.licensescanner.kafka.DldScannerKafkaProducer;
import com.garnorio.licensescanner.scanner.CoalescingFingerprintScanner;
import com.garnorio.licensescanner.scanner.VSLFamilyScanner;
import com.garnorio.licensescanner.scanner.VSLScanner;
import com.garnorio.licensescanner.util.DldScannerUtils;
import com.garnorio.licensescanner.worker.OneTimeWorker;
import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.hash.Hashing;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FilenameUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.LocalFileSystem;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.PrefixFilter;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An asset scan executor that writes its results as streamed JSON.
 *
 */
public class FileScanner {

	private final Logger log = LoggerFactory.getLogger(this.getClass());

	private final String outputFilePath;

	ObjectMapper jsonObjectMapper;
	JsonGenerator jsonGen;

	/** Properties loaded from the properties file. */
	private Properties props;
	private final String propsFileName;
	private final String clientPort;

	private final boolean notifyKafka;
	private final String runStyle;

	/** Map of the known license variants. */
	private final Map<Integer, LicenseVariantBean> variantsByVariantID;
	/** Map of Licenses keyed by their variant ID. */
	private final Map<Integer, LicenseBean> licensesByVariantID;
	/** Map of Licenses keyed by their license ID. */
	private final Map<Integer, LicenseBean> licensesByLicenseID;
	/** Map of LicenseFamilies keyed by their license family ID. */
	private final Map<Integer, LicenseFamilyBean> licenseFamiliesByLicenseFamilyID;
	/** Map of the number of fingerprints keyed by variant ID. */
	private final Map<Integer, Integer> numberOfFingerprintsPerVariantID;

	private final CoalescingFingerprintScanner fpScanner;

	/** DLD-specific settings. */
	private final Settings settings;

	/** The precompiled variant scanner. */
	private final VSLScanner vslScanner;

	/** The precompiled Family scanner. */
	private final VSLFamilyScanner vslFamilyScanner;

	private Connection hBaseConnection;
	private Configuration hBaseConf;

	private FileScannerStats fsStats;

	/** A record of the download's SHA1 hash */
	String downloadSha1;

	/** Constructor without properties file, client port or Kafka settings. */
	public FileScanner(Map<Integer, LicenseVariantBean> variantsByVariantID,
			Map<Integer, LicenseBean> licensesByVariantID, Map<Integer, LicenseBean> licensesByLicenseID,
			Map<Integer, LicenseFamilyBean> licenseFamiliesByLicenseFamilyID,
			Map<Integer, Integer> numberOfFingerprintsPerVariantID, Settings settings,
			CoalescingFingerprintScanner fpScanner, VSLScanner vslScanner, VSLFamilyScanner vslFamilyScanner,
			String outputFilePath) throws IOException {
		this.propsFileName = null;
		this.clientPort = null;
		this.notifyKafka = false;
		this.runStyle = null;

		this.variantsByVariantID = variantsByVariantID;
		this.licensesByVariantID = licensesByVariantID;
		this.licensesByLicenseID = licensesByLicenseID;
		this.licenseFamiliesByLicenseFamilyID = licenseFamiliesByLicenseFamilyID;
		this.numberOfFingerprintsPerVariantID = numberOfFingerprintsPerVariantID;
		this.settings = settings;
		this.fpScanner = fpScanner;
		this.vslScanner = vslScanner;
		this.vslFamilyScanner = vslFamilyScanner;
		this.outputFilePath = outputFilePath;

		setupProps();
		setupHBase();

		this.jsonObjectMapper = new ObjectMapper();
		this.jsonGen = setupJsonGenerator();
	}

	/** Constructor with properties file, client port and Kafka settings. */
	public FileScanner(String propsFileName, String clientPort, boolean notifyKafka, String runStyle,
			DldScannerKafkaProducer kafkaProducer, String outputFilePath,
			Map<Integer, LicenseVariantBean> variantsByVariantID, Map<Integer, LicenseBean> licensesByVariantID,
			Map<Integer, LicenseBean> licensesByLicenseID,
			Map<Integer, LicenseFamilyBean> licenseFamiliesByLicenseFamilyID,
			Map<Integer, Integer> numberOfFingerprintsPerVariantID, Settings settings,
			CoalescingFingerprintScanner fpScanner, VSLScanner vslScanner, VSLFamilyScanner vslFamilyScanner)
					throws IOException {
		this.propsFileName = propsFileName;
		this.clientPort = clientPort;
		this.notifyKafka = notifyKafka;
		this.runStyle = runStyle;

		this.variantsByVariantID = variantsByVariantID;
		this.licensesByVariantID = licensesByVariantID;
		this.licensesByLicenseID = licensesByLicenseID;
		this.licenseFamiliesByLicenseFamilyID = licenseFamiliesByLicenseFamilyID;
		this.numberOfFingerprintsPerVariantID = numberOfFingerprintsPerVariantID;
		this.settings = settings;
		this.fpScanner = fpScanner;
		this.vslScanner = vslScanner;
		this.vslFamilyScanner = vslFamilyScanner;
		this.outputFilePath = outputFilePath;

		setupProps();
		setupHBase();

		this.jsonObjectMapper = new ObjectMapper();
		this.jsonGen = setupJsonGenerator();
	}

	/**
	 * Opens the output file and writes the envelope {"result_list": [ at once, so each later
	 * result can be streamed as one array element. Pairs with completeJsonGenerator, which closes
	 * the array and object.
	 */
	private JsonGenerator setupJsonGenerator() {
		JsonFactory jfactory = new JsonFactory();
		JsonGenerator jsonGen = null;
		try {
			log.info("Streaming JSON to '{}'", outputFilePath);
			// Writing into a File creates or overwrites the file at outputFilePath, encoded as
			// UTF-8.
			jsonGen = jfactory.createGenerator(new File(outputFilePath), JsonEncoding.UTF8);
			// The codec lets writeObjectField turn beans into JSON through the same ObjectMapper.
			jsonGen.setCodec(jsonObjectMapper);
			jsonGen.useDefaultPrettyPrinter();
			jsonGen.writeStartObject();
			jsonGen.writeFieldName("result_list");
			jsonGen.writeStartArray();
			// Flushing right away puts the opening envelope on disk even if no result is ever
			// written.
			jsonGen.flush();
		} catch (IOException e) {
			log.error("Could not create JSON generator: {}", e);
			// A generator that cannot be created is fatal, so construction fails here instead of
			// failing on the first write.
			throw new DldException(e);
		}
		return jsonGen;
	}

	/**
	 * Closes result_list and the outer object, then closes the file. It must run once, after the
	 * last writeDldResultsToJson call; writes made after the close fail. An IOException is only
	 * logged, so the file may be left without its closing brackets.
	 */
	private void completeJsonGenerator() {
		try {
			jsonGen.writeEndArray();
			jsonGen.writeEndObject();
			jsonGen.flush();
			jsonGen.close();
		} catch (IOException e) {
			log.error("Could not complete JSON generator: {}", e);
		}
	}

	/**
	 * Scans one file. This depends on the other objects that are inputs into
	 * this constructor.
	 */
	public DldResultsBean scanOneFile(FileContentsBean contentsBean) {
		DldResultsBean resBean = null;

		log.info("DLD scanning file '{}'...", contentsBean.getFileUri());

		// Create a OneTimeWorker (similar to those in the thread pool worker
		// pool).
		// If multiple files need to be scanned,
		// consider creating a thread pool and have each worker scan one file.
		OneTimeWorker worker = new OneTimeWorker(this.fpScanner, null, this.settings, this.licensesByLicenseID,
				this.licensesByVariantID, this.variantsByVariantID, this.licenseFamiliesByLicenseFamilyID,
				this.vslScanner, this.vslFamilyScanner);

		// The last argument is 0L for every file, whatever its size.
		FileHelper fh = new FileHelper(contentsBean.getFileUri(), contentsBean.getContents(), 0L);

		// Each call builds a new OneTimeWorker, so no worker state carries from one file to the
		// next. The lookup maps and scanners are shared with every worker.
		resBean = worker.processOneFileAndGetResults(fh);

		return resBean;
	}

	/**
	 * Scans one file from the disk. This depends on the other objects that are
	 * inputs into this constructor.
	 */
	private int scanFileFromDisk(File scanPath, boolean isForceScan) throws IOException {
		Queue<File> workingQueue = new LinkedList<File>();
		int resCtr = 0;
		log.info("Scanning file from disk...");

		Stopwatch sw = Stopwatch.createStarted();

		FileContentsBean contentsBean = null;

		// Reads the whole file into memory. A read failure propagates as IOException and nothing
		// is written to the JSON.
		contentsBean = getFileContents(scanPath);
		resCtr++;

		boolean scannable;
		if (isForceScan) {
			log.info("Forcing a scan based on the specified options.");
		}

		// Perform a full file-based (vs downloadfile-based) scan
		scannable = isForceScan ? true
				: DldScannerUtils.shouldDldScanExtn(contentsBean.getFileBasename(), contentsBean.getFileExtn());
		if (scannable) {
			DldResultsBean resBean = scanOneFile(contentsBean);

			// Write out the results of this scanning iteration.
			writeDldResultsToJson(resBean);
		} else {
			log.warn("File '{}' determined to not be scannable - skipping.", contentsBean.getFileUri());
		}

		log.info("Done with scan, found {} files", resCtr);
		sw.stop();

		long elapsedTimeMillis = sw.elapsed(TimeUnit.MILLISECONDS);
		log.info("File from disk scan time (ms): {}", elapsedTimeMillis);

		return resCtr;
	}

	/**
	 * Scans files from HBase. This depends on the other objects that are inputs
	 * into this constructor.
	 */
	private int scanFilesFromHBase(String downloadSha1) throws IOException {
		// Row keys in the files table start with the download SHA1 and a '-'. For example,
		// download "ab12" matches rows "ab12-…". The dash stops one SHA1 from also matching longer
		// keys that merely start with the same characters.
		String prefixStr = new StringBuilder(downloadSha1).append("-").toString();
		byte[] prefixBytes = Bytes.toBytes(prefixStr);
		// The scan starts at the prefix, and the PrefixFilter drops rows that do not carry it.
		Scan scan = new Scan(prefixBytes);
		Filter prefixFilter = new PrefixFilter(prefixBytes);
		Queue<File> workingQueue = new LinkedList<File>();
		int resCtr = 0;

		Stopwatch sw = Stopwatch.createStarted();

		// Only i:sha1 and 4:file_uri are fetched. The contents come later, one Get per file.
		scan.addColumn(Bytes.toBytes("i"), Bytes.toBytes("sha1"));
		scan.addColumn(Bytes.toBytes("4"), Bytes.toBytes("file_uri"));

		scan.setFilter(prefixFilter);

		log.info("Getting files in download sha1 {}...", downloadSha1);

		ResultScanner resScan;
		// try-with-resources closes the table when the loop ends or throws. The ResultScanner
		// is closed in the finally block around the loop.
		try (Table hFilesTable = hBaseConnection.getTable(TableName.valueOf("files"))) {
			FileContentsBean contentsBean;
			log.info("Scanning files table for rows starting with prefix '{}'...", prefixStr);
			resScan = hFilesTable.getScanner(scan);
			try {
			for (Result res : resScan) {
				String rowKey = Bytes.toString(res.getRow());
				contentsBean = null;

				// Only interested in rows with 4:file_uri
				if (!res.containsColumn(Bytes.toBytes("4"), Bytes.toBytes("file_uri"))) {
					log.info("Skipping result - does not contain {}:{} column", "4", "file_uri");
					// Skip this file and move on to the next
					continue;
				}

				// Rows without i:sha1 are skipped as well.
				if (!res.containsColumn(Bytes.toBytes("i"), Bytes.toBytes("sha1"))) {
					log.info("Skipping result - does not contain {}:{} column", "i", "sha1");
					continue;
				}

				// These bytes are decoded as UTF-8 with Bytes.toString, matching the key prefix,
				// which is built with Bytes.toBytes.
				String fileSha1 = Bytes.toString(res.getValue(Bytes.toBytes("i"), Bytes.toBytes("sha1")));
				String fileUri = Bytes.toString(res.getValue(Bytes.toBytes("4"), Bytes.toBytes("file_uri")));
				log.info("file sha1: {}", fileSha1);

				// The count includes files that are later judged unscannable, so it counts files
				// found, not files scanned.
				resCtr++;

				contentsBean = getFileContents(fileSha1);
				// The lookup by SHA1 has no download context, so the download SHA1, row key and
				// URI are filled in afterwards from the files-table row.
				contentsBean.setDownloadSha1(downloadSha1);
				contentsBean.setFileRowKey(rowKey);
				contentsBean.setFileUri(fileUri);

				// Perform a full file-based (vs downloadfile-based) scan
				boolean scannable = DldScannerUtils.shouldDldScanExtn(contentsBean.getFileBasename(),
						contentsBean.getFileExtn());
				if (scannable) {
					DldResultsBean resBean = scanOneFile(contentsBean);

					// Write out the results of this scanning iteration.
					writeDldResultsToJson(resBean);
				} else {
					log.warn("File '{}' determined to not be scannable - skipping.", contentsBean.getFileUri());
				}
			}
			} finally {
				resScan.close();
			}

			log.info("Done with scan, found {} files", resCtr);
		}

		sw.stop();

		long elapsedTimeMillis = sw.elapsed(TimeUnit.MILLISECONDS);
		log.info("HBase prefix filter scan time (ms): {}", elapsedTimeMillis);

		return resCtr;
	}

	/**
	 * Looks up one file's stored data in sha1_contents by its SHA1 row key. A missing row or
	 * column leaves contents, basename and extn null and isBinary false. A bean is still returned,
	 * never null.
	 */
	private FileContentsBean getFileContents(String sha1) throws IOException {
		FileContentsBean bean = null;

		Get g = new Get(Bytes.toBytes(sha1));
		g.addColumn(Bytes.toBytes("i"), Bytes.toBytes("contents"));

		g.addColumn(Bytes.toBytes("i"), Bytes.toBytes("basename"));
		g.addColumn(Bytes.toBytes("i"), Bytes.toBytes("extn"));
		g.addColumn(Bytes.toBytes("4"), Bytes.toBytes("is_binary"));

		try (Table hSha1ContentsTable = hBaseConnection.getTable(TableName.valueOf("sha1_contents"))) {
			Cell contentsCell = null;
			Cell binaryCell = null;
			Cell basenameCell = null;
			Cell extnCell = null;
			boolean isBinary = false;
			byte[] contents = null;
			String basename = null;
			String extn = null;

			Result result = hSha1ContentsTable.get(g);
			if (!result.isEmpty()) {
				contentsCell = result.getColumnLatestCell(Bytes.toBytes("i"), Bytes.toBytes("contents"));
				binaryCell = result.getColumnLatestCell(Bytes.toBytes("4"), Bytes.toBytes("is_binary"));

				basenameCell = result.getColumnLatestCell(Bytes.toBytes("i"), Bytes.toBytes("basename"));
				extnCell = result.getColumnLatestCell(Bytes.toBytes("i"), Bytes.toBytes("extn"));
			}

			if (contentsCell != null) {
				contents = CellUtil.cloneValue(contentsCell);
			}
			if (binaryCell != null) {
				// Bytes.toBoolean expects the single-byte encoding that Bytes.toBytes(boolean)
				// writes.
				isBinary = Bytes.toBoolean(CellUtil.cloneValue(binaryCell));
			}
			if (basenameCell != null) {
				basename = Bytes.toString(CellUtil.cloneValue(basenameCell));
			}
			if (extnCell != null) {
				extn = Bytes.toString(CellUtil.cloneValue(extnCell));
			}

			bean = new FileContentsBean(contents, isBinary, null, null, sha1, null, basename, extn);
		} catch (IOException e) {
			log.error("Could not get file contents for sha1 {}", sha1);
			throw e;
		}

		return bean;
	}

	/**
	 * Builds a bean for a file on disk. It has no SHA1 or URI and is always marked non-binary. For
	 * example, for "/a/b/lib.tar.gz" the basename is "lib.tar" and the extension is "gz", because
	 * FilenameUtils splits at the last dot.
	 */
	private FileContentsBean getFileContents(File scanPath) throws IOException {
		byte[] fileContentBytes = null;
		String pathStr = scanPath.toPath().toString();
		String baseNameStr = null;
		String extnStr = null;

		FileContentsBean bean = null;
		try {
			fileContentBytes = Files.readAllBytes(scanPath.toPath());
			baseNameStr = FilenameUtils.getBaseName(pathStr);
			extnStr = FilenameUtils.getExtension(pathStr);
			log.info("pathStr: {}", pathStr);
			log.info("baseNameStr: {}, extnStr: {}", baseNameStr, extnStr);

			bean = new FileContentsBean(fileContentBytes, false, null, null, null, null, baseNameStr, extnStr);
		} catch (IOException e) {
			log.error("Could not get file contents for sha1 {}", pathStr);
			throw e;
		}

		return bean;
	}

	/**
	 * Scans the target, either a single file from disk or the files of a
	 * download stored in HBase.
	 * <p/>
	 * <em>This method blocks until all assets have been processed</em>
	 *
	 * @param root
	 *            The asset to process.
	 * @param updater
	 *            An interface to notify calling thread of progress.
	 */
	public void scanAndWait(File root, FileScannerStats updater, boolean isFilePath, boolean isForceScan)
			throws IOException {
		Preconditions.checkNotNull(root, "root cannot be null");

		log.debug("About to enter scan-and-wait loop...");
		if (updater != null) {
			log.info("Adding updater");
		}
		log.debug("Scanning...");

		Stopwatch sw = Stopwatch.createStarted();

		String fileBaseName = FilenameUtils.getBaseName(root.toString());
		// In download mode, root names a download. Its SHA1 is taken from the file's basename when
		// that already looks like a SHA1; otherwise it is hashed from the file's bytes.
		if (!isFilePath) {
			if (DldScannerUtils.isValidSha1(fileBaseName)) {
				log.info("File basename '{}' is a valid SHA1, so not re-calculating the download SHA1", fileBaseName);
				this.downloadSha1 = new String(fileBaseName);
			} else {
				// We have to calculate the SHA1 from the bytes of the download
				// itself
				log.info("File basename '{}' is NOT a valid SHA1. Calculating SHA1 from the bytes of the download itself.",
						fileBaseName);
				// Hashing loads the entire download into memory.
				byte[] downloadBytes = Files.readAllBytes(root.toPath());
				// Guava's HashCode.toString gives lowercase hex, 40 characters for SHA-1, so it
				// matches keys written in that form.
				this.downloadSha1 = Hashing.sha1().hashBytes(downloadBytes).toString();
			}
			Preconditions.checkNotNull(this.downloadSha1, "downloadSha1 cannot be null");

			try {
				// Any failure, checked or unchecked, is wrapped in DldException. The file count
				// returned here is not used.
				scanFilesFromHBase(this.downloadSha1);
			} catch (Exception e) {
				throw new DldException("Execution exception during scan", e);
			}
		} else {
			scanFileFromDisk(root, isForceScan);
		}

		if (updater != null) {
			// In this overload the total is copied from the updater's own progress counter, not
			// from the count of files found.
			updater.setTotalFiles(updater.getCurrentFile());
		}
		sw.stop();

		long elapsedTimeMillis = sw.elapsed(TimeUnit.MILLISECONDS);
		log.info("Target '{}' took {} {} to scan", root.toURI(), elapsedTimeMillis, "ms");
	}

	/**
	 * Scans the files of the target download stored in HBase.
	 * <p/>
	 * <em>This method blocks until all assets have been processed</em>
	 *
	 * @param downloadSha1
	 *            The SHA1 of the download to process.
	 * @param updater
	 *            An interface to notify calling thread of progress.
	 */
	public void scanAndWait(String downloadSha1, FileScannerStats updater) throws IOException {
		// Unlike the File overload, the count returned by the HBase scan becomes the updater's
		// total.
		Preconditions.checkNotNull(downloadSha1, "downloadSha1 cannot be null");

		int totalFiles = 0;

		log.debug("About to enter scan-and-wait loop for downloadSha1 {}...", downloadSha1);
		if (updater != null) {
			log.info("Adding updater");
		}
		log.debug("Scanning...");

		Stopwatch sw = Stopwatch.createStarted();

		try {
			totalFiles = scanFilesFromHBase(downloadSha1);
		} catch (Exception e) {
			throw new DldException("Execution exception during scan", e);
		}

		if (updater != null) {
			updater.setTotalFiles(totalFiles);
		}
		sw.stop();

		long elapsedTimeMillis = sw.elapsed(TimeUnit.MILLISECONDS);
		log.info("Download {} took {} {} to scan", downloadSha1, elapsedTimeMillis, "ms");
	}

	/**
	 * Finishes the JSON output and closes the HBase connection.
	 */
	public void shutdown() {
		log.info("Shutting down asset executor");

		// Clean up the output writer for streaming the JSON output.

		completeJsonGenerator();
		teardownHBase();

	}

	/**
	 * Writes one element {"path": ..., "results": {...}} into result_list and flushes it, so the
	 * output on disk grows one file at a time. Must only be called between setupJsonGenerator and
	 * completeJsonGenerator.
	 */
	public void writeDldResultsToJson(DldResultsBean results) {
		try {

			jsonGen.writeStartObject();
			jsonGen.writeStringField("path", results.getPath());
			jsonGen.writeObjectField("results", results);
			jsonGen.writeEndObject();
			jsonGen.flush();

			// clean the results for the next one
			results.clear();

		} catch (IOException e) {
			log.error("Could not generate JSON for result: {}", e);
			throw new DldException(e);
		}
	}

	/**
	 * Reads propsFileName from the classpath. A missing file and an unreadable file both surface
	 * as FileNotFoundException, which aborts construction.
	 */
	private void setupProps() throws FileNotFoundException {
		props = new Properties();
		InputStream inputStream = this.getClass().getClassLoader().getResourceAsStream(this.propsFileName);
		if (inputStream != null) {

			try (InputStream in = inputStream) {
				props.load(inputStream);
			} catch (IOException e) {
				String msg = "Could not load properties";
				log.error("{}: {}", msg, e);
				throw new FileNotFoundException("Could not load property file '" + this.propsFileName + "'");
			}
		} else {
			throw new FileNotFoundException("Could not find property file '" + this.propsFileName + "'");
		}

	}

	private void setupHBase() throws IOException {
		String nameNode;

		// The namenode comes from the properties when it is set there; otherwise the fixed default
		// "kbprod" is used.
		if (props.get("blackduck.kb.hadoop.namenode") != null) {
			nameNode = (String) props.get("blackduck.kb.hadoop.namenode");
		} else {
			nameNode = "kbprod";
		}

		log.info("Setting up HBase...");

		hBaseConf = HBaseConfiguration.create();
		String zkQuorum = (String) props.get("hbase.zookeeper.quorum");
		// The client port is set only when one was given, otherwise the HBase default port stays
		// in effect.
		if (clientPort != null) {
			hBaseConf.set("hbase.zookeeper.property.clientPort", clientPort);
			log.info("Setting Hbase Zookeeper client port: {}", clientPort);
		}

		// If hbase.zookeeper.quorum is absent from the properties, the HBase default quorum is kept.
		if (zkQuorum != null) {
			hBaseConf.set("hbase.zookeeper.quorum", zkQuorum);
		}
		hBaseConf.set("fs.hdfs.impl", DistributedFileSystem.class.getName());
		hBaseConf.set("fs.file.impl", LocalFileSystem.class.getName());
		hBaseConf.set("fs.defaultFS", "hdfs://" + nameNode);
		// Disables the shared Hadoop FileSystem cache, so closing a filesystem here does not close
		// one held by other code.
		hBaseConf.setBoolean("fs.hdfs.impl.disable.cache", true);

		// One heavyweight connection per FileScanner, shared by every table lookup.
		hBaseConnection = ConnectionFactory.createConnection(hBaseConf);
	}

	private void teardownHBase() {
		log.info("Cleaning up HBase resources...");

		if (hBaseConnection != null) {
			try {
				hBaseConnection.close();
			} catch (IOException e) {
				log.error("Could not close HBase connection: {}", e);
			}
		}
	}
}
