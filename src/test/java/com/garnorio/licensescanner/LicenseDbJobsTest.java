package com.garnorio.licensescanner;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnorio.licensescanner.LScanTestSupport.Run;
import com.garnorio.licensescanner.beans.pojo.SummaryMatchedVariant;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The license database jobs: MIT and Apache-2.0 texts are stored, LScanFPDaemon fingerprints them
 * once, then Scan, the dump tools and the ScanPlugin API work against that database.
 */
class LicenseDbJobsTest {

	@TempDir
	static Path dir;

	static String db;
	static String mit;
	static String apache;
	static int apacheVariantID;
	/**
	 * Holds file_number at index 0 and md5sum_id at index 1, as storeFile returns them.
	 */
	static long[] storedMitCopy;
	/**
	 * Its exit code and output are asserted in fingerprintDaemonFingerprintsEveryVariantInOnePass,
	 * not during setup.
	 */
	static Run fpDaemon;

	@BeforeAll
	static void loadLicensesAndFingerprintThem() throws Exception {
		db = LScanTestSupport.createDatabase("lscan_jobs_test");
		mit = LScanTestSupport.resource("lscan/MIT.txt");
		apache = LScanTestSupport.resource("lscan/Apache-2.0.txt");
		try (Connection c = LScanTestSupport.connect(db)) {
			LScanTestSupport.addLicense(c, "MIT License", "MIT", mit);
			// Only the Apache variant ID is kept, for the variant dump test.
			apacheVariantID = LScanTestSupport.addLicense(c, "Apache License 2.0", "Apache-2.0", apache);
			storedMitCopy = LScanTestSupport.storeFile(c, "vendor/LICENSE", ("Copyright 2024 Example Corp.\n\n" + mit).getBytes(StandardCharsets.UTF_8));
		}
		Path conf = dir.resolve("lscan_fpd_conf.properties");
		Files.writeString(conf, "db-host=127.0.0.1\ndb-name=" + db + "\ndb-username=postgres\ndb-password=postgres\n"
				+ "pid-file-name=" + dir.resolve("lscanfpd.lock") + "\nexit-after-one-pass=true\n");
		fpDaemon = LScanTestSupport.run(Map.of("LSCAN_HOME", dir.toString()), LScanFPDaemon.class.getName(), "-c", conf.toString());
	}

	@AfterAll
	static void dropDatabase() throws Exception {
		LScanTestSupport.dropDatabase(db);
	}

	private static String[] dbArgs(String password, String... more) {
		// These are the connection flags the programs share: host, port, database name, user, and
		// a password that the failure test varies; extra arguments follow.
		String[] base = { "-H", LScanTestSupport.HOST, "-p", LScanTestSupport.PORT, "-n", db, "-u", LScanTestSupport.USER, "-P", password };
		String[] all = new String[base.length + more.length];
		System.arraycopy(base, 0, all, 0, base.length);
		System.arraycopy(more, 0, all, base.length, more.length);
		return all;
	}

	/** File name to the license names Scan logged for it. */
	private static Map<String, Set<String>> matchesByFile(String output) {
		// A FILE header must come before any match line, since each match is added to the set of
		// the last file seen. A file named twice gets a fresh set, which drops its earlier
		// matches.
		Map<String, Set<String>> found = new HashMap<>();
		String file = null;
		Matcher m = Pattern.compile("=============== FILE: (.*)|FINGERPRINT MATCH: \\[license_variant_id: \\d+\\] (.*) \\(").matcher(output);
		while (m.find()) {
			if (m.group(1) != null) {
				// Keeps only the last path element, so keys are bare names such as 'COPYING.txt'.
				file = Path.of(m.group(1).trim()).getFileName().toString();
				found.put(file, new java.util.TreeSet<>());
			} else {
				found.get(file).add(m.group(2));
			}
		}
		return found;
	}

	@Test
	void fingerprintDaemonFingerprintsEveryVariantInOnePass() throws Exception {
		assertEquals(0, fpDaemon.exitCode(), fpDaemon.output());
		try (Connection c = LScanTestSupport.connect(db); Statement s = c.createStatement();
				ResultSet rs = s.executeQuery("SELECT v.fingerprint_state, count(f.*), count(w.*) FROM lscan2.license_variants v "
						+ "JOIN lscan2.fingerprints f USING (license_variant_id) LEFT JOIN lscan2.working_fingerprints w USING (fingerprint_id) "
						+ "GROUP BY v.license_variant_id ORDER BY v.license_variant_id")) {
			// Both variants must be in fingerprint_state 2, with one working fingerprint per four
			// fingerprints, rounded up. For example, 10 fingerprints need (10 + 3) / 4 = 3.
			for (int variants = 0; variants < 2; variants++) {
				assertTrue(rs.next());
				assertEquals(2, rs.getInt(1));
				assertEquals((rs.getInt(2) + 3) / 4, rs.getInt(3));
			}
			// Exactly two groups, one per variant with fingerprints.
			assertFalse(rs.next());
		}
	}

	@Test
	void scanNamesTheLicenseOfEachCopyAndNoneForAPlainFile() throws Exception {
		Path folder = Files.createDirectories(dir.resolve("scanme/sub"));
		// The MIT copy gets CRLF line ends and the Apache copy an extra opening line. A symbolic
		// link inside sub points back at its parent, which makes a loop.
		Files.writeString(folder.resolve("COPYING.txt"), mit.replace("\n", "\r\n"));
		Files.writeString(folder.getParent().resolve("LICENSE.txt"), "This project is licensed as follows.\n\n" + apache);
		Files.writeString(folder.getParent().resolve("notes.txt"), "Shopping list\n\nmilk, eggs, bread and a bag of apples.\n");
		Files.createSymbolicLink(folder.resolve("loop"), folder.getParent());

		// The scan starts at scanme, the parent of sub.
		Run scan = LScanTestSupport.run(Collections.emptyMap(), Scan.class.getName(), dbArgs("postgres", folder.getParent().toString()));

		assertEquals(0, scan.exitCode(), scan.output());
		Map<String, Set<String>> found = matchesByFile(scan.output());
		assertEquals(Set.of("MIT License"), found.get("COPYING.txt"), scan.output());
		assertEquals(Set.of("Apache License 2.0"), found.get("LICENSE.txt"), scan.output());
		// The plain notes file gets no FILE entry at all.
		assertFalse(found.containsKey("notes.txt"), scan.output());
		// Exactly two FILE headers appear in the whole output, so the loop through the link must
		// not make any file show up again.
		assertEquals(2, scan.output().split("=============== FILE:", -1).length - 1, scan.output());
	}

	@Test
	void scanOfAStoredFileNamesItsLicense() throws Exception {
		// -N takes the stored file_number; the log names the file by its stored path, whose last
		// element is LICENSE.
		Run scan = LScanTestSupport.run(Collections.emptyMap(), Scan.class.getName(), dbArgs("postgres", "-N", Long.toString(storedMitCopy[0])));

		assertEquals(0, scan.exitCode(), scan.output());
		assertEquals(Map.of("LICENSE", Set.of("MIT License")), matchesByFile(scan.output()), scan.output());
	}

	@Test
	void dumpFileContentWritesTheStoredBytes() throws Exception {
		Path out = dir.resolve("file.dump");
		Run dump = LScanTestSupport.run(Collections.emptyMap(), DumpFileContent.class.getName(),
				dbArgs("postgres", "-M", Long.toString(storedMitCopy[1]), "-d", out.toString()));

		assertEquals(0, dump.exitCode(), dump.output());
		assertArrayEquals(("Copyright 2024 Example Corp.\n\n" + mit).getBytes(StandardCharsets.UTF_8), Files.readAllBytes(out));
	}

	@Test
	void dumpLicenseVariantContentWritesTheVariantText() throws Exception {
		Path out = dir.resolve("variant.dump");
		Run dump = LScanTestSupport.run(Collections.emptyMap(), DumpLicenseVariantContent.class.getName(),
				dbArgs("postgres", "-N", Integer.toString(apacheVariantID), "-d", out.toString()));

		assertEquals(0, dump.exitCode(), dump.output());
		// The dump must give back the variant text unchanged.
		assertEquals(apache, Files.readString(out));
	}

	@Test
	void scanPluginReportsTheLicensesOfTheFilesItIsGiven() throws Exception {
		Path conf = dir.resolve("conf.properties");
		Files.writeString(conf, "license-db-host=127.0.0.1\nlicense-db-name=" + db + "\nlicense-db-username=postgres\nlicense-db-password=postgres\n");
		// An empty logging properties file for the plugin.
		Path log4j = Files.writeString(dir.resolve("log_file.properties"), "");
		Path license = Files.writeString(dir.resolve("LICENSE"), apache);
		Path readme = Files.writeString(dir.resolve("README"), "Build with make, then run ./hello.\n");

		ScanPlugin plugin = new ScanPlugin(conf.toString(), log4j.toString());
		// loadDatabase runs before scanFiles and reads the license data from the database named in
		// the properties file.
		plugin.loadDatabase();
		Map<SummaryMatchedVariant, Integer> summary = plugin.scanFiles(new String[] { license.toString(), readme.toString() }).getSummary();

		// Only the Apache license is reported; the README adds no license to the summary.
		assertEquals(Set.of("Apache License 2.0"), summary.keySet().stream().map(SummaryMatchedVariant::getLicenseName).collect(Collectors.toSet()));
	}

	@Test
	void wrongPasswordEndsInTheDbSessionError() throws Exception {
		// A wrong password makes Scan end in a RuntimeException from main that includes
		// PostgreSQL's authentication message.
		Run scan = LScanTestSupport.run(Collections.emptyMap(), Scan.class.getName(), dbArgs("not-the-password", dir.toString()));

		assertNotEquals(0, scan.exitCode());
		assertTrue(scan.output().contains("Exception in thread \"main\" java.lang.RuntimeException: "), scan.output());
		assertTrue(scan.output().contains("password authentication failed"), scan.output());
	}
}
