/*
 * Builds a license database once for the class, runs the fingerprint daemon over it, then launches
 * ScanCommon in a separate JVM for each test and checks its exit status, output and JSON result.
 * The static temp folder, database name and MIT text are set in the @BeforeAll step and shared by
 * both tests. @AfterAll drops the database afterwards, so the tests rely on that setup having run
 * and passed.
 */
package com.garnorio.licensescanner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnorio.licensescanner.LScanTestSupport.Run;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ScanCommon on a file from disk (-f): MIT and Apache-2.0 are stored and fingerprinted, then the
 * JSON written to -o names the license of the scanned file. Its HBase connection (opened for -f
 * too, from dld_scanner.properties) is not read on this path.
 */
class ScanCommonTest {

	@TempDir
	static Path dir;

	static String db;
	/**
	 * MIT text read from the test resources, kept so the scanned file can embed it word for word.
	 */
	static String mit;

	@BeforeAll
	static void loadLicensesAndFingerprintThem() throws Exception {
		db = LScanTestSupport.createDatabase("scan_common_test");
		mit = LScanTestSupport.resource("lscan/MIT.txt");
		try (Connection c = LScanTestSupport.connect(db)) {
			LScanTestSupport.addLicense(c, "MIT License", "MIT", mit);
			LScanTestSupport.addLicense(c, "Apache License 2.0", "Apache-2.0", LScanTestSupport.resource("lscan/Apache-2.0.txt"));
		}
		Path conf = dir.resolve("lscan_fpd_conf.properties");
		// The daemon is configured through a properties file. exit-after-one-pass makes it return
		// after one fingerprinting pass instead of staying up, and its lock file is placed in the
		// temp folder.
		Files.writeString(conf, "db-host=127.0.0.1\ndb-name=" + db + "\ndb-username=postgres\ndb-password=postgres\n"
				+ "pid-file-name=" + dir.resolve("lscanfpd.lock") + "\nexit-after-one-pass=true\n");
		Run fpDaemon = LScanTestSupport.run(Map.of("LSCAN_HOME", dir.toString()), LScanFPDaemon.class.getName(), "-c", conf.toString());
		// The daemon's output is the failure message, so a non-zero exit shows why fingerprinting
		// failed before any scan runs.
		assertEquals(0, fpDaemon.exitCode(), fpDaemon.output());
	}

	@AfterAll
	static void dropDatabase() throws Exception {
		LScanTestSupport.dropDatabase(db);
	}

	/**
	 * Prepends the database connection flags to the given arguments by copying both arrays into
	 * one of their combined length, then runs ScanCommon with no extra environment variables.
	 */
	private static Run scanCommon(String... more) throws Exception {
		String[] base = { "-H", LScanTestSupport.HOST, "-p", LScanTestSupport.PORT, "-n", db, "-u", LScanTestSupport.USER, "-P",
				LScanTestSupport.PASSWORD };
		String[] all = new String[base.length + more.length];
		System.arraycopy(base, 0, all, 0, base.length);
		System.arraycopy(more, 0, all, base.length, more.length);
		return LScanTestSupport.run(Collections.emptyMap(), ScanCommon.class.getName(), all);
	}

	@Test
	void scanOfAFileWritesJsonNamingItsLicense() throws Exception {
		Path file = Files.writeString(dir.resolve("LICENSE"), "Copyright 2024 Example Corp.\n\n" + mit);
		Path out = dir.resolve("results.json");

		Run scan = scanCommon("-f", file.toString(), "-o", out.toString());

		assertEquals(0, scan.exitCode(), scan.output());
		// result_list has one entry per scanned file, and its summary items list each license
		// found with an occurrence count.
		JsonNode results = new ObjectMapper().readTree(out.toFile()).path("result_list");
		assertEquals(1, results.size(), scan.output());
		JsonNode items = results.get(0).path("results").path("summary_results").path("summary").path("items");
		assertEquals(1, items.size(), items.toString());
		assertEquals("MIT License", items.get(0).path("details").path("license_name").asText());
		assertEquals(1, items.get(0).path("occurrences").asInt());
	}

	@Test
	void withoutFileOrDownloadItEndsWithItsUsageMessage() throws Exception {
		// Only -o is given. With neither -f nor a download id, the command prints its usage
		// message and exits with 1.
		Run scan = scanCommon("-o", dir.resolve("unused.json").toString());

		assertEquals(1, scan.exitCode(), scan.output());
		assertTrue(scan.output().contains("Please enter the download sha1 or file path whose files you wish to scan; aborting."), scan.output());
	}
}
