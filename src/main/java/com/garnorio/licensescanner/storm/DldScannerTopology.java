/*
 * Builds and submits a Storm topology in which a Kafka spout reads one topic and feeds a pool of
 * DldScannerClientBolt tasks. main loads a classpath properties file and copies every property
 * into the Storm Config, typed as boolean, int or string. From that config it derives the topic,
 * ZooKeeper host and consumer id, which it keeps in static fields. Before submitting, it opens an
 * HBase connection through setupHBase and drops and recreates the working table; teardownHBase
 * closes the admin and connection after submission. The table methods use the static admin field,
 * so setupHBase has to run before them.
 */
package com.garnorio.licensescanner.storm;

import backtype.storm.Config;
import backtype.storm.LocalCluster;
import backtype.storm.StormSubmitter;
import backtype.storm.task.ShellBolt;
import backtype.storm.topology.IRichBolt;
import backtype.storm.topology.OutputFieldsDeclarer;
import backtype.storm.topology.TopologyBuilder;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import storm.kafka.BrokerHosts;
import storm.kafka.KafkaSpout;
import storm.kafka.SpoutConfig;
import storm.kafka.ZkHosts;

public class DldScannerTopology {
	private static final Logger logger = LoggerFactory.getLogger(DldScannerTopology.class);

	/**
	 * Root ZooKeeper path under which the Kafka spout keeps its consumed offsets, keyed by
	 * kafkaConsumerId.
	 */
	public static final String KAFKA_ZK_ROOT = "/consumers";

	/**
	 * Parallelism hint for the Kafka spout.
	 */
	public static final int NUM_SPOUTS = 3;
	/**
	 * Default parallelism for the scanner bolt, used when the properties give no bolt count.
	 */
	public static final int NUM_BOLTS_STORE_IN_DLD_SCANNER = 50;
	public static final int NUM_BOLTS_CLEANUP = 3;

	public static final String TOPOLOGY_STATS_RATE_NAME = Config.TOPOLOGY_STATS_SAMPLE_RATE;
	public static final double TOPOLOGY_STATS_RATE = 1.0;
	public static final String TOPOLOGY_WORKER_CHILDOPTS_NAME = Config.TOPOLOGY_WORKER_CHILDOPTS;  // for setting the initial heap size and max heap size of workers
	public static final String TOPOLOGY_WORKER_MAX_SPOUT_PENDING_NAME = Config.TOPOLOGY_MAX_SPOUT_PENDING;
	public static final String TOPOLOGY_WORKER_MSG_TIMEOUT_SECS = Config.TOPOLOGY_MESSAGE_TIMEOUT_SECS;
	public static final int TOPOLOGY_WORKERS = 3;

	/**
	 * Property keys, not values: main looks these up in the loaded properties.
	 */
	public static final String KAFKA_TOPIC_INPUT = "blackduck.kb.kafka.topic.input";
	public static final String KAFKA_TOPIC_FORCE_FROM_START = "blackduck.kb.kafka.topic.forcefromstart";

	/**
	 * With false, main turns Storm debug logging off whatever LOCAL_MODE_DEBUG holds.
	 */
	public static final boolean LOCAL_MODE = false;
	public static final int LOCAL_MODE_MAX_TASK_PARALLELISM = 10;
	public static final boolean LOCAL_MODE_DEBUG = true;
	public static final String KAFKA_CONSUMER_ID_PREFIX = "storm-consumer-dld-scanner-";

	// Values below are pulled from dld_scanner.properties
	public static String kafkaTopic = "unpacker-done";
	/**
	 * Kept as is when the properties file has no matching key.
	 */
	public static String zKHost = "zk-host.example:2181";

	// Values below are derived from the values above.
	public static String kafkaConsumerId;
	public static boolean isForceFromStart = false;

	private static LocalCluster localCluster = null;

	private static String clientPort;
	private static Configuration hbaseConf = null;
	private static Admin hbaseAdmin = null;
	private static Connection hBaseConnection = null;

	public static class ReporterBolt extends ShellBolt implements IRichBolt {

		private static final long serialVersionUID = -3265328502190116678L;

		public ReporterBolt() {
			super(new String[] {});
		}

		@Override
		public void declareOutputFields(OutputFieldsDeclarer declarer) {
		}

		@Override
		public Map<String, Object> getComponentConfiguration() {
			return null;
		}
	}

	/**
	 * Expects the topology name as the first argument and optionally a classpath properties file
	 * name as the second. With exactly one argument, or with more than two, the default properties
	 * resource is used.
	 */
	public static void main(String[] args) throws Exception {

		String propsFile = null;
		if (args.length < 1) {
			logger.error("Please specify the topology name");
			System.exit(1);
		} else if (args.length == 2) {
			propsFile = args[1];
			logger.info("Loading props file: {}", propsFile);
		}
		Config conf = new Config();
		conf.setDebug(LOCAL_MODE ? LOCAL_MODE_DEBUG : false);

		String topologyName = args[0];

		Properties props = getProps(propsFile);

		// Each value is tried as an int so numeric settings reach Storm as Integer: "50" is stored
		// as 50, while "true" under any key other than the force-from-start key stays the string
		// "true".
		for (String key : props.stringPropertyNames()) {
			String propString = props.getProperty(key);

			// Only this key becomes a Boolean, which the Boolean cast in the spout setup below
			// relies on.
			if (key.equals(KAFKA_TOPIC_FORCE_FROM_START)) {
				boolean propBool = Boolean.parseBoolean(propString);
				conf.put(key, propBool);
			} else {
				try {
					int propInt = Integer.parseInt(propString);
					conf.put(key, propInt);
				} catch(NumberFormatException e) {
					conf.put(key, propString);
				}
			}
			logger.info("{}: {}", key, propString);
		}

		if (conf.get(KAFKA_TOPIC_INPUT) != null) {
			kafkaTopic = conf.get(KAFKA_TOPIC_INPUT).toString();
		}

		if (conf.get("blackduck.kb.kafka.zk_host") != null) {
			zKHost = conf.get("blackduck.kb.kafka.zk_host").toString();
		}

		// The consumer id, and with it the ZooKeeper offset path, follows the topic: topic
		// "unpacker-done" gives "storm-consumer-dld-scanner-unpacker-done", so a new topic does
		// not read offsets stored under an old id.
		kafkaConsumerId =  KAFKA_CONSUMER_ID_PREFIX + kafkaTopic;

		logger.info("kafkaConsumerId: {}", kafkaConsumerId);
		logger.info("zkHost: {}", zKHost);
		logger.info("kafkaConsumerTopic: {}", kafkaTopic);


		TopologyBuilder builder = new TopologyBuilder();

		BrokerHosts hosts = new ZkHosts(zKHost);

		SpoutConfig kafkaConfig = new SpoutConfig(hosts, kafkaTopic, KAFKA_ZK_ROOT, kafkaConsumerId);

		// ignoreZkOffsets makes the spout disregard offsets already saved under the consumer id;
		// without the flag it resumes from them.
		if (conf.containsKey(KAFKA_TOPIC_FORCE_FROM_START) && (Boolean) conf.get(KAFKA_TOPIC_FORCE_FROM_START)) {
			kafkaConfig.ignoreZkOffsets = true;
			logger.info("Forcing start from beginning of topic.");
		} else {
			logger.info("Starting from end of topic.");
		}
		KafkaSpout kafkaSpout = new KafkaSpout(kafkaConfig);
		builder.setSpout("kafkaSpout", kafkaSpout, NUM_SPOUTS);

		int numBoltsStoreInDldScanner;
		if (conf.get("blackduck.kb.storm.num_bolts_in_dld_scanner") != null) {
			// toString before parseInt covers both forms the value can take here: an Integer from
			// the loop above, or a non-numeric string, which makes parseInt throw
			// NumberFormatException.
			numBoltsStoreInDldScanner = Integer.parseInt(conf.get("blackduck.kb.storm.num_bolts_in_dld_scanner").toString());
		} else {
			numBoltsStoreInDldScanner = NUM_BOLTS_STORE_IN_DLD_SCANNER;
		}

		// localOrShuffleGrouping sends each tuple to a bolt task in the same worker when one
		// exists, otherwise to a random task.
		builder.setBolt("DldScannerClientBolt", new DldScannerClientBolt(), numBoltsStoreInDldScanner).localOrShuffleGrouping("kafkaSpout");

		// These fixed values are set after the loop, so they override same-named keys from the
		// properties file.
		conf.put(TOPOLOGY_STATS_RATE_NAME, TOPOLOGY_STATS_RATE);
		conf.put(Config.TOPOLOGY_WORKERS, TOPOLOGY_WORKERS);

		// Read from the raw properties, so the JVM options are stored as the string found in the
		// file.
		if (props.getProperty(TOPOLOGY_WORKER_CHILDOPTS_NAME) != null) {
			conf.put(TOPOLOGY_WORKER_CHILDOPTS_NAME, props.getProperty(TOPOLOGY_WORKER_CHILDOPTS_NAME));
		}

		// Null when the default properties resource was used.
		conf.put("blackduck.kb.propsfile", propsFile);

		// Must run before the table check, since it fills the static connection and admin fields.
		setupHBase(props);

		if (hbaseAdmin != null) {
			// The table is deleted before it is recreated, so every submission starts with an
			// empty "dld_scanner_working" table. A table that does not exist yet is only created.
			if (hbaseAdmin.tableExists(TableName.valueOf("dld_scanner_working"))) {
				deleteWorkingTable();
			}
			recreateWorkingTable();
		}

		logger.info("Running in remote mode");
		logger.info("Submitting toplogy '{}'", topologyName);
		StormSubmitter.submitTopology(topologyName, conf, builder.createTopology());
		
		// Runs only after submission returns; by then the working table is already in place.
		teardownHBase();
	}

	/**
	 * Loads the file from the classpath, not the filesystem; a missing file and a read failure are
	 * both reported as FileNotFoundException. The stream is closed before returning.
	 */
	public static Properties getProps(String propsFileName) throws FileNotFoundException {

		// main passes null unless exactly two arguments were given.
		String propsFileNameToUse = propsFileName != null ? propsFileName : "dld_scanner.properties";

		logger.info("Getting property file '{}'", propsFileNameToUse);
		Properties props = new Properties();

		InputStream inputStream = DldScannerTopology.class.getClassLoader().getResourceAsStream(propsFileNameToUse);
		if (inputStream != null ) {
			try {
				props.load(inputStream);
				return props;
			} catch (IOException e) {
				throw new FileNotFoundException("Could not load property file '" + propsFileNameToUse + "'");
			} finally {
				try {
					inputStream.close();
				} catch (IOException e) {
					logger.warn("Could not close property file '{}': {}", propsFileNameToUse, e);
				}
			}
		} else {
			throw new FileNotFoundException("Could not find property file '" + propsFileNameToUse + "'");
		}
	}

	/**
	 * Creates the table with the single column family "i"; HBase rejects creating a table that
	 * already exists. A failure is logged and rethrown, so main stops before submitting.
	 */
	private static void recreateWorkingTable() throws IOException {
		HTableDescriptor hTableDesc = new HTableDescriptor(TableName.valueOf("dld_scanner_working"));
		hTableDesc.addFamily(new HColumnDescriptor("i"));

		logger.info("Re-creating working HBase table");

		try {
			hbaseAdmin.createTable(hTableDesc);
		} catch (IOException e) {
			logger.error("Could not create HBase table '{}': {}", "dld_scanner_working", e);
			throw e;
		}
	}

	private static void deleteWorkingTable() throws IOException {

		logger.info("Deleting working HBase table");

		try {
			// HBase only deletes a disabled table, so the disable call must come first.
			hbaseAdmin.disableTable(TableName.valueOf("dld_scanner_working"));
			hbaseAdmin.deleteTable(TableName.valueOf("dld_scanner_working"));
		} catch (IOException e) {
			logger.error("Could not delete HBase table '{}': {}", "dld_scanner_working", e );
			throw e;
		}
	}

	private static void setupHBase(Properties props) throws FileNotFoundException {
		String nameNode = (props.get("blackduck.kb.hadoop.namenode") != null) ? (String) props.get("blackduck.kb.hadoop.namenode") : "kbprod";
		logger.info("Setting up HBase...");

		// Starts from the HBase defaults found on the classpath; the settings below override them.
		hbaseConf = HBaseConfiguration.create();

		String zkQuorum = (String)props.get("hbase.zookeeper.quorum");

		if(clientPort != null) {
			hbaseConf.set("hbase.zookeeper.property.clientPort",clientPort);
			logger.info("Setting Hbase Zookeeper client port: {}", clientPort);
		}

		// If hbase.zookeeper.quorum is absent from the properties, the HBase default quorum is kept.
		if (zkQuorum != null) {
			hbaseConf.set("hbase.zookeeper.quorum", zkQuorum);
		}
		hbaseConf.set("fs.hdfs.impl", org.apache.hadoop.hdfs.DistributedFileSystem.class.getName());
		hbaseConf.set("fs.file.impl", org.apache.hadoop.fs.LocalFileSystem.class.getName());
		hbaseConf.set("fs.defaultFS", "hdfs://" + nameNode);
		// Turns off Hadoop's FileSystem cache, so each lookup builds its own FileSystem instance.
		hbaseConf.setBoolean("fs.hdfs.impl.disable.cache", true);

		try {
			hBaseConnection = ConnectionFactory.createConnection(hbaseConf);

		} catch (IOException e) {
			logger.error("Could not get HBase connection: {}", e);
		}

		// without a connection the admin stays null and the table setup is skipped
		if (hBaseConnection != null) {
			try {
				hbaseAdmin = hBaseConnection.getAdmin();
			} catch (IOException e) {
				logger.error("Could not create HBaseAdmin object: {}", e);
			}
		}
	}

	/**
	 * Closes the admin before the connection it was obtained from; a close failure is only logged,
	 * so the second close still runs.
	 */
	private static void teardownHBase() {
		if (hbaseAdmin!=null) {
			try {
				hbaseAdmin.close();
			} catch (IOException e) {
				logger.error("Could not close HBase admin instance: {}", e);
			}
		}

		if(hBaseConnection!=null) {
			try {
				hBaseConnection.close();
			} catch (IOException e) {
				logger.error("Could not close HBase connection: {}", e);
			}
		}
	}
}
