/*
 * Launches each play program as a child JVM with the test's class path and checks its console
 * output or its effects, starting whatever local services the program connects to. Name lookups in
 * the child go through the hosts file given by jdk.net.hosts.file, so the programs' fixed host
 * names resolve to loopback addresses where the test has a mail relay or database listener
 * running. Tests that need a fixed folder, a database or a relay create it first and remove it in
 * a finally block.
 */
package com.garnorio.licensescanner.play;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.concurrent.TimeUnit;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;

/**
 * Each play program run in a JVM of its own, as a user starts it, with its host names pointed at
 * this machine by the hosts file in the test resources.
 */
class PlayProgramsTest {

	/**
	 * Builds the command from the running JVM's own java binary and class path and merges stderr
	 * into stdout. Returns the combined output after asserting that the process ended within two
	 * minutes with exit status 0.
	 */
	private static String run(Class<?> main) throws IOException, InterruptedException, URISyntaxException {
		String hosts = Paths.get(PlayProgramsTest.class.getClassLoader().getResource("lscan/hosts").toURI()).toString();
		Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"),
				"-Djdk.net.hosts.file=" + hosts, "-Dlog4j2.configurationFile=lscan-log4j2.xml", main.getName()).redirectErrorStream(true).start();
		// Output is read to end of stream before waiting, so a child that fills the pipe is not
		// left blocked while the test waits for it.
		String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(p.waitFor(2, TimeUnit.MINUTES));
		assertEquals(0, p.exitValue(), output);
		return output;
	}

	@Test
	void bitFiddlingPrintsTheRotatedBits() throws Exception {
		String out = run(BitFiddling.class);
		// The printed lines are 64-digit binary values: 1 followed by 4, then the top bit alone
		// followed by 2.
		assertTrue(out.contains("0".repeat(63) + "1\n" + "0".repeat(61) + "100\n"), out);
		assertTrue(out.contains("1" + "0".repeat(63) + "\n" + "0".repeat(62) + "10\n"), out);
	}

	@Test
	void testDivisionPrintsTheMemoryBothWays() throws Exception {
		String out = run(TestDivision.class);
		// Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
		// number of occurrences, here 2, even when the marker ends the output.
		assertEquals(2, out.split("MEMORY --- TOTAL: ", -1).length - 1, out);
	}

	@Test
	void helloTestThreadJoinWaitsForItsWorkers() throws Exception {
		String out = run(HelloTestThreadJoin.class);
		for (int i = 1; i <= 4; i++) {
			assertTrue(out.indexOf("Worker " + i + " (thread " + i + ") done") < out.indexOf("All worker threads completed."), out);
		}
	}

	@Test
	void helloMimeTypeReportsTheTypesUnderItsFolder() throws Exception {
		// The program scans this fixed absolute path, so the test creates it when absent and
		// records in made whether it had to.
		Path folder = Paths.get("/home/user/src/httpd-2.2.14");
		boolean made = !Files.exists(folder);
		Files.createDirectories(folder);
		// A temp file name is unique, so an existing file in the folder is never overwritten. The
		// program must print this path before reporting text/plain.
		Path readme = Files.writeString(Files.createTempFile(folder, "README", ".txt"), "Apache HTTP Server\n\nSee INSTALL for how to build it.\n");
		try {
			String out = run(HelloMimeType.class);
			assertTrue(out.contains(readme.toString()) && out.indexOf("text/plain is text") > out.indexOf(readme.toString()), out);
		} finally {
			Files.delete(readme);
			if (made) {
				// Walks up from the folder to just below /home, deleting each level left empty, so
				// the directories created for the test are removed when nothing else was placed in
				// them.
				for (Path p = folder; !p.equals(Paths.get("/home")); p = p.getParent()) {
					File[] left = p.toFile().listFiles();
					if (left != null && left.length == 0) {
						Files.delete(p);
					}
				}
			}
		}
	}

	@Test
	void sendEmailMailsThroughTheRelay() throws Exception {
		// SendEmail connects to port 25, where the relay listens on loopback and collects what it
		// receives.
		GreenMail relay = MailRelayStandIn.start("127.0.0.1", 25);
		try {
			run(SendEmail.class);
			// Waits up to 10000 ms for one message, whose subject and first recipient must then
			// match what the program sends.
			assertTrue(relay.waitForIncomingEmail(10000, 1));
			MimeMessage mail = relay.getReceivedMessages()[0];
			assertEquals("TestMail", mail.getSubject());
			assertEquals("someone@mail.example", mail.getAllRecipients()[0].toString());
		} finally {
			relay.stop();
		}
	}

	@Test
	void jdbcProgramsReachSpiderDbThroughDbhost() throws Exception {
		// spider_db is recreated from scratch, and FORCE drops it even while other sessions are
		// connected.
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "postgres"); Statement s = c.createStatement()) {
			s.execute("DROP DATABASE IF EXISTS spider_db WITH (FORCE)");
			s.execute("CREATE DATABASE spider_db");
		}
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/spider_db", "postgres", "postgres"); Statement s = c.createStatement()) {
			// The schema script runs as one statement. The file row's md5sum_id 1 is expected to
			// be the id of the file_content row inserted just before it.
			s.execute(new String(getClass().getClassLoader().getResourceAsStream("mybatis/lscan-schema.sql").readAllBytes(), StandardCharsets.UTF_8));
			s.execute("INSERT INTO file_content (md5sum, content, file_size) VALUES (md5('hello'), 'hello', 5)");
			s.execute("INSERT INTO file (file_number, path, md5sum_id) VALUES (42, 'hello.txt', 1)");
		}
		DbhostStandIn dbhost = new DbhostStandIn("127.0.0.1", 5432, "postgres", "postgres");
		try (ServerSocket port9999 = dbhost.listen("127.0.0.2", 9999); ServerSocket port5432 = dbhost.listen("127.0.0.2", 5432)) {
			String casts = run(TestIntLong.class);
			// 2147483648 is one past the largest int, so the long prints unchanged while the int
			// cast wraps to -2147483648. file_number 42 comes from the row inserted above.
			assertTrue(casts.contains("longFoo: 2147483648; intFoo: -2147483648\nfile_number: 42\n"), casts);

			String levels = run(TestTransactionIsolationLevels.class);
			assertTrue(levels.endsWith("transaction isolation level is: 8\n"), levels);
		} finally {
			// The database is dropped even when a program run fails.
			try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "postgres"); Statement s = c.createStatement()) {
				s.execute("DROP DATABASE spider_db WITH (FORCE)");
			}
		}
	}
}
