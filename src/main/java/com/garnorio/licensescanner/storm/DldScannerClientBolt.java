/*
 * Storm bolt that runs one scan per incoming tuple. prepare must run before execute: it records
 * the task ID, worker port and host name, and loads the properties file. It also creates a Kafka
 * producer that every scan shares and that cleanup closes. execute reads a sha1sum_path from the
 * tuple's JSON, appends it to a fixed mount directory and rejects paths that normalize outside
 * that directory. It then runs a ScanCommon whose results go to a sibling .json file. Every tuple
 * is acked, whether parsing fails, the path is rejected, the scan throws or the scan succeeds. The
 * bolt emits no tuples.
 */
package com.garnorio.licensescanner.storm;

import backtype.storm.task.OutputCollector;
import backtype.storm.task.TopologyContext;
import backtype.storm.topology.OutputFieldsDeclarer;
import backtype.storm.topology.base.BaseRichBolt;
import backtype.storm.tuple.Tuple;

import com.garnorio.licensescanner.DldScannerConstants;
import com.garnorio.licensescanner.ScanCommon;
import com.garnorio.licensescanner.conf.Settings;
import com.garnorio.licensescanner.kafka.DldScannerKafkaProducer;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.UnknownHostException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DldScannerClientBolt extends BaseRichBolt {

	private static final long serialVersionUID = -8871580186705075488L;
	private static final Logger logger = LoggerFactory.getLogger(DldScannerClientBolt.class);
	public static final String NAMENODE_DEFAULT = "kbprod";
	public static final int ZK_PORT = 2181;
	public static final long MAX_ARCHIVE_SIZE = 100000000;
	public static final String HBASE_COL_FAM = "i";
	/**
	 * Base directory for every archive path: sha1sum_path is appended to it, and isWithinMount
	 * checks against it.
	 */
	public static final String ATLAS_MNT = "/u17/sauto/2m-downloads";
	public static final String ATLAS_MNT_LOCAL_MODE = "/home/scanuser/u17_track/sauto/2m-downloads";

	private OutputCollector collector;
	private int taskId;
	private int workerPort;
	private String hostName;
	/**
	 * Created in prepare, passed to every ScanCommon in execute, and closed in cleanup.
	 */
	private DldScannerKafkaProducer kafkaProducer;
	/**
	 * Kept so that each ScanCommon gets the same properties file that configured the producer.
	 */
	private String propsFile;

	public void prepare(Map stormConf, TopologyContext context, OutputCollector collector) {
		taskId = context.getThisTaskId();
		workerPort = context.getThisWorkerPort();
		// Runs before any scan so that the Hadoop configuration directory is on the system
		// classpath.
		addHadoopConfigToClasspath();
		try {
			// If lookup fails, hostName stays null and the failure is only logged.
			hostName = InetAddress.getLocalHost().getHostName();
		}
		catch (UnknownHostException e) {
			logger.error("Could not find host name", e);
		}
		this.collector = collector;
		Properties props2 = null;
		// The topology stores null here when it was given no properties file: the default one is used.
		propsFile = stormConf.get("blackduck.kb.propsfile") != null ? (String) stormConf.get("blackduck.kb.propsfile")
				: DldScannerConstants.DLD_SCANNER_DEFAULT_PROPS_FILE;
		try {
			// If the file is missing, props2 stays null and the producer is still built, with
			// null.
			props2 = DldScannerTopology.getProps(propsFile);
		} catch (FileNotFoundException e1) {
			logger.error("Could not get props file: {}", e1);
		}
		kafkaProducer = new DldScannerKafkaProducer(props2);

	}
	public void cleanup() {
		logger.info("Closing kafka producer.");
		kafkaProducer.close();
	}
	public void execute(Tuple input) {
		JSONObject json = null;
		String sha1sumPath = null;

		try {
			 // The first tuple field must be a byte array, and new String decodes it with the
			 // platform default charset. getString throws JSONException when sha1sum_path is
			 // absent, so that case lands in the catch.
			 String decoded = new String(input.getBinary(0));
			 json = new JSONObject(decoded);
			 sha1sumPath = json.getString("sha1sum_path");
			 logger.info("Got sha1sum_path: {}", sha1sumPath);
		} catch (JSONException e) {
			logger.error("Caught JSONException: " + e.getMessage());
			// Acking the bad message drops it rather than leaving it to time out.
			collector.ack(input);
			return;
		}
		String archivePath = null;
		// For example, sha1sum_path "ab/cd/x.zip" becomes ATLAS_MNT + "/ab/cd/x.zip".
		archivePath = new StringBuilder(ATLAS_MNT).append("/").append(sha1sumPath).toString();
		// A sha1sum_path such as "../../etc/x" normalizes to a path outside the mount and is
		// rejected here.
		if (!isWithinMount(archivePath)) {
			logger.error("sha1sum_path resolves outside of {}: {}", ATLAS_MNT, sha1sumPath);
			collector.ack(input);
			return;
		}
		if (null != archivePath) {
			logger.info("**** Starting UnpackerCli for path '{}'", archivePath);
			logger.info("hostName: {}", hostName);
			logger.info("workerPort: {}", workerPort);
			logger.info("taskId: {}", taskId);
			ScanCommon dldCli = null;
			try {
				// A ScanCommon serves one scan; its JSON results go next to the scanned file.
				dldCli = new ScanCommon(new Settings(), propsFile, null, true, DldScannerConstants.RUN_STYLE_STORM, kafkaProducer,
						archivePath + ".json");
				dldCli.executeScan(archivePath, null, false);
			} catch (Exception e) {
				// Catches every exception from constructing or running the scan. The tuple is
				// still acked, so it is not replayed.
				logger.error("Unexpected exception during scanframework execution: {}", e);
				collector.ack(input);
				return;
			}
			logger.info("scanframework done");
			collector.ack(input);
		}
		else {
			logger.error("archivePath is null.");
			collector.ack(input);
		}
	}
	/**
	 * Declares no output fields, since execute only acks and never emits.
	 */
	public void declareOutputFields(OutputFieldsDeclarer declarer) {
	}
	/**
	 * Both paths are made absolute and normalized before comparing. Path.startsWith compares whole
	 * name elements, so a sibling directory whose name merely begins with the same text does not
	 * match. An InvalidPathException counts as outside.
	 */
	private static boolean isWithinMount(String path) {
		try {
			Path base = Paths.get(ATLAS_MNT).toAbsolutePath().normalize();
			Path resolved = Paths.get(path).toAbsolutePath().normalize();
			return resolved.startsWith(base);
		} catch (InvalidPathException e) {
			return false;
		}
	}
	// Adds the Hadoop configuration directory to the system class loader through reflection.
	private void addHadoopConfigToClasspath() {
		// For an existing directory, File.toURI ends with "/", which URLClassLoader needs in order
		// to treat the entry as a directory rather than a jar.
		File f = new File("/etc/hadoop/conf");
		URI u = f.toURI();
		// Since JDK 9 the system class loader is no URLClassLoader and takes no URLs.
		if (!(ClassLoader.getSystemClassLoader() instanceof URLClassLoader)) {
			logger.warn("The system class loader takes no URLs: {} is not added to the classpath", f);
			return;
		}
		URLClassLoader urlClassLoader = (URLClassLoader) ClassLoader.getSystemClassLoader();
		Class<URLClassLoader> urlClass = URLClassLoader.class;
		Method method = null;
		try {
			// addURL is protected on URLClassLoader, so it is found with getDeclaredMethod and
			// made accessible before it is invoked.
			method = urlClass.getDeclaredMethod("addURL", new Class[] { URL.class });
		} catch (NoSuchMethodException | SecurityException e1) {
			logger.error(e1.toString());
		}
		method.setAccessible(true);
		try {
			// Any failure to add the URL is logged, and startup carries on without it.
			method.invoke(urlClassLoader, new Object[]{u.toURL()});
		} catch (IllegalAccessException  | IllegalArgumentException | InvocationTargetException | MalformedURLException e1) {
			logger.error(e1.toString());
		}
	}

}
