/*
 * Launcher (not a stand-in): starts a real Kafka 1.1.1 broker in-process (org.apache.kafka:kafka_2.12) in ZooKeeper
 * mode, with a ZooKeeper server of its own, for the README runs of DldScannerTopology, whose storm-kafka spout reads the
 * brokers from ZooKeeper. It creates the topic first, so the spout finds its partition. Runs until killed.
 * Arguments: [topic (unpacker-done)] [broker port (9092)] [ZooKeeper port (2182)].
 */
package com.garnorio.licensescanner.storm;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Properties;

import kafka.server.KafkaConfig;
import kafka.server.KafkaServerStartable;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;

public class KafkaLauncher {

	public static void main(String[] args) throws Exception {
		String topic = args.length > 0 ? args[0] : "unpacker-done";
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 9092;
		int zkPort = args.length > 2 ? Integer.parseInt(args[2]) : 2182;
		Path dir = Files.createTempDirectory("kafka-launcher");

		ZooKeeperServer zk = new ZooKeeperServer(dir.resolve("zookeeper").toFile(), dir.resolve("zookeeper").toFile(), 2000);
		ServerCnxnFactory zkFactory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", zkPort), 100);
		zkFactory.startup(zk);

		Properties p = new Properties();
		p.put("broker.id", "0");
		p.put("zookeeper.connect", "127.0.0.1:" + zkPort);
		p.put("listeners", "PLAINTEXT://localhost:" + port);
		p.put("log.dirs", dir.resolve("kafka-logs").toString());
		p.put("offsets.topic.replication.factor", "1");
		KafkaServerStartable broker = new KafkaServerStartable(KafkaConfig.fromProps(p));
		broker.startup();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			broker.shutdown();
			zkFactory.shutdown();
		}));

		Properties admin = new Properties();
		admin.put("bootstrap.servers", "localhost:" + port);
		try (AdminClient client = AdminClient.create(admin)) {
			client.createTopics(Collections.singleton(new NewTopic(topic, 1, (short) 1))).all().get();
		}
		System.out.println("Kafka broker up: localhost:" + port + ", topic " + topic + ", ZooKeeper 127.0.0.1:" + zkPort
				+ " (Ctrl-C stops it)");
		broker.awaitShutdown();
	}
}
