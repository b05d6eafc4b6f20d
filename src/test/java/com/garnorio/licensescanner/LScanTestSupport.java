package com.garnorio.licensescanner;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Test support for the license scanner: a database of its own in the local PostgreSQL
 * (127.0.0.1:5432, postgres/postgres) with the schema from mybatis/lscan-schema.sql, and runs of
 * the programs in a JVM of their own, as a user starts them.
 */
final class LScanTestSupport {

	static final String HOST = "127.0.0.1";
	static final String PORT = "5432";
	static final String USER = "postgres";
	static final String PASSWORD = "postgres";

	private LScanTestSupport() {
	}

	/** Creates a new database with the license scanner schema and returns its name. */
	static String createDatabase(String prefix) throws SQLException, IOException {
		String db = prefix + "_" + ProcessHandle.current().pid() + "_" + (System.nanoTime() % 1000000);
		try (Connection c = connect("postgres"); Statement s = c.createStatement()) {
			s.execute("CREATE DATABASE " + db);
		}
		try (Connection c = connect(db); Statement s = c.createStatement()) {
			s.execute(resource("mybatis/lscan-schema.sql"));
		}
		return db;
	}

	static void dropDatabase(String db) throws SQLException {
		try (Connection c = connect("postgres"); Statement s = c.createStatement()) {
			s.execute("DROP DATABASE IF EXISTS " + db + " WITH (FORCE)");
		}
	}

	static Connection connect(String db) throws SQLException {
		return DriverManager.getConnection("jdbc:postgresql://" + HOST + ":" + PORT + "/" + db, USER, PASSWORD);
	}

	static String resource(String name) throws IOException {
		try (InputStream in = LScanTestSupport.class.getClassLoader().getResourceAsStream(name)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Stores a license text as the one variant of a new license in a new family; returns the variant ID. */
	static int addLicense(Connection c, String name, String variantName, String text) throws SQLException {
		int familyID = insert(c, "INSERT INTO lscan2.license_families (name) VALUES (?) RETURNING license_family_id", name);
		int licenseID = insert(c, "INSERT INTO lscan2.licenses (license_family_id, name) VALUES (" + familyID + ", ?) RETURNING license_id", name);
		return insert(c, "INSERT INTO lscan2.license_variants (license_id, name, content) VALUES (" + licenseID + ", ?, ?) RETURNING license_variant_id",
				variantName, text);
	}

	/** Stores a file and its content; returns {file_number, md5sum_id}. */
	static long[] storeFile(Connection c, String path, byte[] content) throws SQLException {
		long md5sumID;
		try (PreparedStatement ps = c.prepareStatement(
				"INSERT INTO public.file_content (md5sum, content, file_size) VALUES (md5(?), ?, ?) RETURNING md5sum_id")) {
			ps.setBytes(1, content);
			ps.setBytes(2, content);
			ps.setLong(3, content.length);
			md5sumID = single(ps);
		}
		try (PreparedStatement ps = c.prepareStatement("INSERT INTO public.file (path, md5sum_id) VALUES (?, ?) RETURNING file_number")) {
			ps.setString(1, path);
			ps.setLong(2, md5sumID);
			return new long[] { single(ps), md5sumID };
		}
	}

	private static int insert(Connection c, String sql, String... values) throws SQLException {
		try (PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				ps.setString(i + 1, values[i]);
			}
			return (int) single(ps);
		}
	}

	private static long single(PreparedStatement ps) throws SQLException {
		try (ResultSet rs = ps.executeQuery()) {
			rs.next();
			return rs.getLong(1);
		}
	}

	/** What a program run printed (stdout and stderr together) and how it ended. */
	record Run(int exitCode, String output) {
	}

	/** Runs mainClass in a new JVM on this test's class path, with the license scanner logging config. */
	static Run run(Map<String, String> env, String mainClass, String... args) throws IOException, InterruptedException {
		return runWith(env, "-Dlog4j2.configurationFile=lscan-log4j2.xml", mainClass, args);
	}

	/** As run, with one more JVM option. */
	static Run runWith(Map<String, String> env, String jvmOption, String mainClass, String... args) throws IOException, InterruptedException {
		List<String> cmd = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), "-Dlog4j2.configurationFile=lscan-log4j2.xml", jvmOption, mainClass));
		cmd.addAll(Arrays.asList(args));
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
		pb.environment().putAll(env);
		Process p = pb.start();
		String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (!p.waitFor(2, TimeUnit.MINUTES)) {
			p.destroyForcibly();
		}
		return new Run(p.exitValue(), output);
	}
}
