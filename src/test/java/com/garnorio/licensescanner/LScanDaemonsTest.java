/*
 * Builds one database for the whole class, stores two licenses and two files in download 1, and
 * queues that download and a batch work-queue range. It then fingerprints the licenses once with
 * LScanFPDaemon. Each daemon runs in its own JVM through LScanTestSupport, with LSCAN_HOME set to
 * the temp folder and a hosts file that sends the relay name to loopback. Tests read the database
 * back through results(). A GreenMail relay is started before and stopped after each test, so mail
 * counts start afresh per test.
 */
package com.garnorio.licensescanner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnorio.licensescanner.LScanTestSupport.Run;
import com.garnorio.licensescanner.play.MailRelayStandIn;
import com.icegreen.greenmail.util.GreenMail;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.mail.MessagingException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The daemons over stored files: download 1 holds a copy of the MIT license and a plain file; each
 * daemon's one pass records the license for the first and none (license 0) for the second, and mails
 * through mailrelay.example (GreenMail on 127.0.0.1:25).
 */
class LScanDaemonsTest {

	/**
	 * Static, so the hosts file, configs and lock files written here serve every test in the
	 * class.
	 */
	@TempDir
	static Path dir;

	static String db;
	static String mitMd5;
	static String plainMd5;
	static Path hosts;
	GreenMail relay;

	@BeforeAll
	static void storeLicensesAndFiles() throws Exception {
		db = LScanTestSupport.createDatabase("lscan_daemons_test");
		String mit = LScanTestSupport.resource("lscan/MIT.txt");
		try (Connection c = LScanTestSupport.connect(db); Statement s = c.createStatement()) {
			LScanTestSupport.addLicense(c, "MIT License", "MIT", mit);
			LScanTestSupport.addLicense(c, "Apache License 2.0", "Apache-2.0", LScanTestSupport.resource("lscan/Apache-2.0.txt"));
			LScanTestSupport.storeFile(c, "vendor/LICENSE", ("Copyright 2024 Example Corp.\n\n" + mit).getBytes(StandardCharsets.UTF_8));
			LScanTestSupport.storeFile(c, "notes.txt", "Shopping list: milk, eggs, bread.\n".getBytes(StandardCharsets.UTF_8));
			// Both stored files join download 1.
			s.execute("UPDATE file SET download_id = 1");
			s.execute("INSERT INTO download (download_id, state) VALUES (1, 820)");
			s.execute("INSERT INTO downloads_to_scan (download_id) VALUES (1)");
			// Queues file_content rows with md5sum_id 1 to 2, the two files just stored, for the
			// batch runner.
			s.execute("INSERT INTO lscan_batch_control.work_queue (schema_name, table_name, first_md5sum_id, last_md5sum_id) VALUES ('public', 'file_content', 1, 2)");
			// Ordered by md5sum_id, the first row is the MIT copy, which was stored first, and the
			// second row is the plain file.
			ResultSet rs = s.executeQuery("SELECT md5sum FROM file_content ORDER BY md5sum_id");
			rs.next();
			mitMd5 = rs.getString(1);
			rs.next();
			plainMd5 = rs.getString(1);
		}
		// exit-after-one-pass makes the fingerprint daemon return after one pass; its exit code 0
		// is checked before any test runs.
		Path fpdConf = Files.writeString(dir.resolve("lscan_fpd_conf.properties"), "db-host=127.0.0.1\ndb-name=" + db
				+ "\ndb-username=postgres\ndb-password=postgres\npid-file-name=" + dir.resolve("lscanfpd.lock") + "\nexit-after-one-pass=true\n");
		assertEquals(0, LScanTestSupport.run(Map.of("LSCAN_HOME", dir.toString()), LScanFPDaemon.class.getName(), "-c", fpdConf.toString()).exitCode());
		hosts = Files.writeString(dir.resolve("hosts"), "127.0.0.1 mailrelay.example " + InetAddress.getLocalHost().getHostName() + "\n");
	}

	@AfterAll
	static void dropDatabase() throws Exception {
		LScanTestSupport.dropDatabase(db);
	}

	@BeforeEach
	void startMailRelay() {
		relay = MailRelayStandIn.start("127.0.0.1", 25);
	}

	@AfterEach
	void stopMailRelay() {
		relay.stop();
	}

	/** A daemon config for this database; results and license DB are the same database. */
	private static Path config(String name, String... more) throws Exception {
		// All four database kinds point at the same test database, so every daemon's output lands
		// where results() reads.
		StringBuilder sb = new StringBuilder();
		for (String kind : new String[] { "license", "results", "sources", "job" }) {
			sb.append(kind).append("-db-host=127.0.0.1\n").append(kind).append("-db-name=").append(db).append('\n')
					.append(kind).append("-db-username=postgres\n").append(kind).append("-db-password=postgres\n");
		}
		// Each config name gets its own lock file, so the daemons of different tests do not share
		// a pid file.
		sb.append("pid-file-name=").append(dir.resolve(name + ".lock")).append('\n');
		// Each extra argument becomes one line of the file, as key=value.
		for (String line : more) {
			sb.append(line).append('\n');
		}
		return Files.writeString(dir.resolve(name + ".properties"), sb.toString());
	}

	private static Run daemon(Class<?> main, String... args) throws Exception {
		// runWith keeps the logging option that run uses and adds the hosts-file option.
		return LScanTestSupport.runWith(Map.of("LSCAN_HOME", dir.toString()), "-Djdk.net.hosts.file=" + hosts, main.getName(), args);
	}

	/** md5sum to license IDs found, from a results table. */
	private static Map<String, String> results(String sql) throws Exception {
		// Keys sort by the first column. A key seen twice keeps both values joined by a comma, so
		// one md5sum with rows 1 then 2 gives '1,2'. A file recorded with two licenses therefore
		// fails an equality check against a single ID.
		Map<String, String> found = new TreeMap<>();
		try (Connection c = LScanTestSupport.connect(db); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
			while (rs.next()) {
				found.merge(rs.getString(1), rs.getString(2), (a, b) -> a + "," + b);
			}
		}
		return found;
	}

	private String subjects() throws MessagingException {
		StringBuilder sb = new StringBuilder();
		for (javax.mail.internet.MimeMessage m : relay.getReceivedMessages()) {
			sb.append(m.getSubject()).append('\n');
		}
		return sb.toString();
	}

	@Test
	void lscandRegistersItsVersionRunThenScansTheQueuedDownload() throws Exception {
		// One config serves two runs. The first, with -v -n, registers version run 1. The second
		// scans and, with exit-when-no-more-downloads-to-scan, returns once the queue is empty.
		Path conf = config("lscand", "process-name=lscand-test", "version-run-id=1", "number-of-threads=1", "exit-when-no-more-downloads-to-scan=true");

		Run register = daemon(LScanD.class, "-c", conf.toString(), "-v", "-n");
		assertEquals(0, register.exitCode(), register.output());
		assertEquals(Map.of("1", "21"), results("SELECT version_run_id, version_number FROM version_run"));

		Run scan = daemon(LScanD.class, "-c", conf.toString());
		assertEquals(0, scan.exitCode(), scan.output());
		// The MIT copy gets license 1, the MIT license added first, and the plain file gets 0 for
		// no license.
		assertEquals(Map.of(mitMd5, "1", plainMd5, "0"), results("SELECT md5sum, license_id FROM scanned_licenses_per_md5sum WHERE version_run_id = 1"));
		// The download's state moves from 820, set during setup, to 7202.
		assertEquals(Map.of("1", "7202"), results("SELECT download_id, state FROM downloads_to_scan"));
		// Waits up to 10 seconds for at least two messages, then looks for the startup subject
		// among them.
		assertTrue(relay.waitForIncomingEmail(10000, 2));
		assertTrue(subjects().contains("lscand on " + InetAddress.getLocalHost().getHostName() + " starting up"), subjects());
	}

	@Test
	void lscand2OnePassRecordsEachStoredFile() throws Exception {
		Path conf = config("lscand2", "process-name=lscand2-test", "version-run-id=2", "mail-tos=ops@mail.example");

		// -o runs a single pass; both files are recorded under version run 2 and listed as
		// scanned.
		Run pass = daemon(LScanD2.class, "-c", conf.toString(), "-o");

		assertEquals(0, pass.exitCode(), pass.output());
		assertEquals(Map.of(mitMd5, "1", plainMd5, "0"), results("SELECT md5sum, license_id FROM scanned_licenses_per_md5sum WHERE version_run_id = 2"));
		assertEquals(Map.of("1", "2", "2", "2"), results("SELECT md5sum_id, version_run_id FROM lscan2.md5sum_ids_scanned"));
		assertTrue(relay.waitForIncomingEmail(10000, 2));
		assertTrue(subjects().contains("progress report"), subjects());
	}

	@Test
	void batchRunnerScansTheQueuedJobIntoItsResultSchema() throws Exception {
		Path conf = config("batch", "process-name=batch-test", "version-run-id=3");

		Run run = daemon(LScanBatchRunner.class, "-c", conf.toString());

		assertEquals(0, run.exitCode(), run.output());
		assertEquals(Map.of(mitMd5, "1", plainMd5, "0"), results("SELECT md5sum, license_id FROM lscan_batch_results_file_content.scanned_licenses_per_md5sum"));
		assertEquals(Map.of("file_content", "finished"), results("SELECT table_name, state FROM lscan_batch_control.work_queue"));
		// The batch run sends at least six messages, one of them about finishing the job.
		assertTrue(relay.waitForIncomingEmail(10000, 6));
		assertTrue(subjects().contains("finishing job"), subjects());
	}

	@Test
	void helpStopsEachDaemonBeforeItReadsItsConfig() throws Exception {
		// -h must end each daemon with code 0 before anything about a config file is printed.
		for (Class<?> main : List.of(LScanD.class, LScanD2.class, LScanBatchRunner.class, LScanFPDaemon.class)) {
			Run help = daemon(main, "-h");
			assertEquals(0, help.exitCode(), help.output());
			assertFalse(help.output().contains("conf file"), help.output());
		}
	}

	@Test
	void batchRunnerConfigWithoutProcessNameEndsInItsError() throws Exception {
		// This config has no process-name line, so the batch runner must refuse the default and
		// exit non-zero.
		Run run = daemon(LScanBatchRunner.class, "-c", config("unnamed").toString());

		assertNotEquals(0, run.exitCode());
		assertTrue(run.output().contains("Process name cannot be default"), run.output());
	}
}
