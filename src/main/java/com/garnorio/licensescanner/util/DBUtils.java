/*
 * Opens MyBatis sessions against a PostgreSQL database and prepares them for use. A factory is
 * built from a classpath MyBatis config, with the host, port, name and credentials passed as
 * properties. The opened session is rejected unless the server reports read committed isolation.
 * The initLicense, initResults and initSpiderDB methods then set the schema search path (except
 * the spider variant) and the connection's application_name. Statement failures in these helpers
 * go through rollbackAndReThrow, which rolls back where the connection still allows it and then
 * throws a RuntimeException.
 */
package com.garnorio.licensescanner.util;

import com.garnorio.licensescanner.beans.pojo.LScanFPDaemonSettings;
import com.garnorio.licensescanner.beans.pojo.StringBean;
import com.garnorio.licensescanner.conf.Settings;

import java.io.IOException;
import java.io.Reader;
import java.sql.DatabaseMetaData;
import java.util.Properties;

import org.apache.ibatis.exceptions.PersistenceException;
import org.apache.ibatis.io.Resources;
import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class  DBUtils {

	private static Logger log = LoggerFactory.getLogger(DBUtils.class);

	/**
	 * Reads the server version from JDBC metadata first; on servers below major version 9 the
	 * method does nothing more.
	 */
	public static void setApplicationNameOnConnection(SqlSession sqlMapSession, String appName) {
		try {
			DatabaseMetaData dmd = sqlMapSession.getConnection().getMetaData();
			int pgMajorVersion = dmd.getDatabaseMajorVersion();
			int pgMinorVersion = dmd.getDatabaseMinorVersion();
			log.debug("PostgreSQL major version: {}", pgMajorVersion);
			log.debug("PostgreSQL minor version: {}", pgMinorVersion);
			// application_name is only set on Postgres 9+
			if(pgMajorVersion>=9) {
				log.info("Setting application_name on connection to {}", appName);
				sqlMapSession.update("LicenseDB.setApplicationName", new StringBean(appName));
				// Committed at once, ending the transaction the update ran in.
				sqlMapSession.commit(true);
				log.info("DONE setting application_name on connection to {}", appName);
			}
		} catch (Exception e) {
			log.error("problem trying to Setting application_name on connection to {}: ", appName, e);
			rollbackAndReThrow(e, sqlMapSession);
		}
	}
	
	/**
	 * Never returns normally: it rolls back each non-null session given and then throws a
	 * RuntimeException that keeps e's message and has e as its cause. Rollback is skipped when the
	 * message shows the server is terminating the connection, refusing connections or still
	 * starting up. For example, a message containing "FATAL: the database system is starting up"
	 * skips all rollbacks but still throws.
	 */
	public static void rollbackAndReThrow(Exception e, SqlSession... dbs) {
		boolean canRollback = true;
		String msg = e.getMessage();
		log.debug("msg: >>" + msg + "<<");
		if (msg != null && (msg.contains("FATAL: terminating connection due to administrator command") ||
				msg.contains("Connection refused. Check that the hostname and port are correct and that the postmaster is accepting TCP/IP connections.") ||
				msg.contains("FATAL: the database system is starting up"))) {
			canRollback = false;
		}
		if (canRollback) {
			for (SqlSession db : dbs) {
				if (db != null) {
					// rollback(true) forces the rollback even when MyBatis has recorded no changes
					// on the session.
					db.rollback(true);
				}
			}
		}
		RuntimeException re = new RuntimeException(e.getMessage(), e);
		throw re;
	}
	
	/**
	 * Same update, commit and rethrow pattern as setApplicationNameOnConnection, without the
	 * version check.
	 */
	public static void setSearchPathOnConnection(SqlSession sqlMapSession, String path) {
		try {
			sqlMapSession.update("LicenseDB.setSearchPath", new StringBean(path));
			sqlMapSession.commit(true);
		} catch (Exception e) {
			log.error("This is not good: ", e);
			DBUtils.rollbackAndReThrow(e, sqlMapSession);
		}
	}

	public static SqlSession initSQLMap(LScanFPDaemonSettings settings, String mybatisConfigFile) {
		return initSQLMap(settings.getDbHost(), settings.getDbPort(), settings.getDbName(), settings.getDbUsername(), settings.getDbPassword(), mybatisConfigFile);
	}
	
	public static SqlSession initSQLMap(Settings settings, String mybatisConfigFile) {
		return initSQLMap(settings.getLicenseDBHost(), settings.getLicenseDBPort(), settings.getLicenseDBName(),
				settings.getLicenseDBUsername(), settings.getLicenseDBPassword(), mybatisConfigFile);
	}

	/**
	 * Initialize and return a SqlSession
	 */
	public static SqlSession initSQLMap(String dbHost, String dbPort, String dbName, String dbUsername, String dbPassword, String mybatisConfigFile) {
		// A new factory is built on every call, so each session comes from its own factory.
		SqlSessionFactory factory = initSQLSessionFactory(dbHost, dbPort, dbName, dbUsername, dbPassword, mybatisConfigFile);
		SqlSession sqlMapSession = initSQLMapSession(factory);
		return sqlMapSession;
	}

	/**
	 * Opens a session and checks with a select that the server's transaction isolation is exactly
	 * "read committed". Any other value, or null, makes it throw, so callers only get sessions
	 * running under that isolation.
	 */
	public static SqlSession initSQLMapSession(SqlSessionFactory factory) {
		SqlSession sqlMapSession = factory.openSession();
		String transactionIsolationLevel = null;
		try {
			transactionIsolationLevel = sqlMapSession.selectOne("LicenseDB.selectTransactionIsolation");
			// Rolling back ends the transaction the check select opened, so the caller starts with
			// none pending.
			sqlMapSession.rollback(true);
			log.info(" ********** Transaction isolation level is {}", transactionIsolationLevel);
		} catch (Exception e) {
			log.error("This is not good: ", e);
			DBUtils.rollbackAndReThrow(e, sqlMapSession);
		}
		if (transactionIsolationLevel == null || !transactionIsolationLevel.equals("read committed")) {
			throw new RuntimeException("transaction_isolation_level was found to be " + transactionIsolationLevel + ", but it needs to be " + "read committed");
		}
		return sqlMapSession;
	}

	/**
	 * Same isolation check as initSQLMapSession, but the BATCH executor queues updates and sends
	 * them together on flush or commit.
	 */
	public static SqlSession initBatchSQLMapSession(SqlSessionFactory factory) {
		SqlSession sqlMapSession = factory.openSession(ExecutorType.BATCH);
		String transactionIsolationLevel = null;
		try {
			transactionIsolationLevel = sqlMapSession.selectOne("LicenseDB.selectTransactionIsolation");
			sqlMapSession.rollback(true);
			log.info(" ********** Transaction isolation level is {}", transactionIsolationLevel);
		} catch (Exception e) {
			log.error("This is not good: ", e);
			DBUtils.rollbackAndReThrow(e, sqlMapSession);
		}
		if (transactionIsolationLevel == null || !transactionIsolationLevel.equals("read committed")) {
			throw new RuntimeException("transaction_isolation_level was found to be " + transactionIsolationLevel + ", but it needs to be " + "read committed");
		}
		return sqlMapSession;
	}

	/**
	 * The five values go to MyBatis as properties that the config file can reference; the config
	 * itself is read from the classpath by name.
	 */
	public static SqlSessionFactory initSQLSessionFactory(String dbHost, String dbPort, String dbName, String dbUsername, String dbPassword, String mybatisConfigFile) {
		SqlSessionFactory factory = null;
		Reader reader = null;

		Properties props = new Properties();
		props.put("dbHost", dbHost);
		props.put("dbPort", dbPort);
		props.put("dbName", dbName);
		props.put("dbUsername", dbUsername);
		props.put("dbPassword", dbPassword);

		log.info("Connecting to DB: {}:{}/{}", dbHost, dbPort, dbName);
		try {
			reader = Resources.getResourceAsReader(mybatisConfigFile);
		} catch (IOException e) {
			log.error("problem trying to read mybatis config file: ", e);
			throw new RuntimeException(e);
		}
		if (reader == null) {
			throw new RuntimeException("reader is null");
		}
		try {
			factory = new SqlSessionFactoryBuilder().build(reader, props);
		} catch (PersistenceException e) {
			log.error("problem trying to set up database connection: ", e);
			throw new RuntimeException(e);
		}
		log.info("Successfully connected to DB: {}:{}/{}", dbHost, dbPort, dbName);
		return factory;
	}

	/**
	 * Order matters here. The session first passes the isolation check, then gets the schema
	 * search path, then an application_name built from the current thread's name; for example,
	 * thread "worker-3" gives "lscand/licenseSQLMap/worker-3".
	 */
	public static SqlSession initLicenseSQLMap(LScanFPDaemonSettings settings, String confFileName) {
		SqlSession sqlMapSession = DBUtils.initSQLMap(settings.getDbHost(), settings.getDbPort(), settings.getDbName(), settings.getDbUsername(), settings.getDbPassword(), confFileName);
		DBUtils.setSearchPathOnConnection(sqlMapSession, settings.getDbSchema());
		DBUtils.setApplicationNameOnConnection(sqlMapSession, "lscand/licenseSQLMap/" + Thread.currentThread().getName());
		return sqlMapSession;
	}
	
	public static SqlSession initLicenseSQLMap(Settings settings, String confFileName) {
		SqlSession sqlMapSession = DBUtils.initSQLMap(settings.getLicenseDBHost(), settings.getLicenseDBPort(), settings.getLicenseDBName(), settings.getLicenseDBUsername(), settings.getLicenseDBPassword(), confFileName);
		DBUtils.setSearchPathOnConnection(sqlMapSession, settings.getLicenseDBSchema());
		DBUtils.setApplicationNameOnConnection(sqlMapSession, "lscand/licenseSQLMap/" + Thread.currentThread().getName());
		return sqlMapSession;
	}
	
	/**
	 * Same steps as initLicenseSQLMap, but against the results database settings and with the
	 * results label.
	 */
	public static SqlSession initResultsSQLMap(Settings settings, String confFileName) {
		SqlSession sqlMapSession = DBUtils.initSQLMap(settings.getResultsDBHost(), settings.getResultsDBPort(), settings.getResultsDBName(), settings.getResultsDBUsername(), settings.getResultsDBPassword(), confFileName);
		DBUtils.setSearchPathOnConnection(sqlMapSession, settings.getResultsDBSchema());
		DBUtils.setApplicationNameOnConnection(sqlMapSession, "lscand/resultsSQLMap/" + Thread.currentThread().getName());
		return sqlMapSession;
	}
	
	/**
	 * Uses the license database settings but leaves the search path at the server default.
	 */
	public static SqlSession initSpiderDBSQLMap(Settings settings, String confFileName) {
		SqlSession sqlMapSession = DBUtils.initSQLMap(settings.getLicenseDBHost(), settings.getLicenseDBPort(), settings.getLicenseDBName(), settings.getLicenseDBUsername(), settings.getLicenseDBPassword(), confFileName);
		DBUtils.setApplicationNameOnConnection(sqlMapSession, "lscand/licenseSQLMap/" + Thread.currentThread().getName());
		return sqlMapSession;
	}
}
