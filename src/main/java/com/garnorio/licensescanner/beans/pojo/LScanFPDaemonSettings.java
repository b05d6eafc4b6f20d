/*
 * Mutable holder for the daemon's settings: the process name, database connection values, pid file
 * details and a one-pass flag. Every field has a setter, and all but pidFile have a getter. Code
 * elsewhere fills the object in, and readers then take the values back out. Nothing here checks
 * the values, so any field left unset keeps its Java default.
 */
package com.garnorio.licensescanner.beans.pojo;

import java.io.File;

/**
 * Settings of the fingerprint daemon, read from its config file.
 */
public class LScanFPDaemonSettings {

	private String processName;
	private String dbSchema;
	private String dbHost;
	/**
	 * The port is held as text, just as it is set, and is not parsed into a number here.
	 */
	private String dbPort;
	private String dbName;
	private String dbUsername;
	private String dbPassword;
	private String pidFileName;
	/**
	 * An int, so it reads 0 until setPid is called.
	 */
	private int pid;
	/**
	 * Can be set but not read back through this class, because there is no getter.
	 */
	private File pidFile;
	/**
	 * False unless set, so the daemon's default is not to stop after a single pass.
	 */
	private boolean exitAfterOnePass;

	public String getProcessName() {
		return processName;
	}

	public void setProcessName(String processName) {
		this.processName = processName;
	}

	public String getDbSchema() {
		return dbSchema;
	}

	public void setDbSchema(String dbSchema) {
		this.dbSchema = dbSchema;
	}

	public String getDbHost() {
		return dbHost;
	}

	public void setDbHost(String dbHost) {
		this.dbHost = dbHost;
	}

	public String getDbPort() {
		return dbPort;
	}

	public void setDbPort(String dbPort) {
		this.dbPort = dbPort;
	}

	public String getDbName() {
		return dbName;
	}

	public void setDbName(String dbName) {
		this.dbName = dbName;
	}

	public String getDbUsername() {
		return dbUsername;
	}

	public void setDbUsername(String dbUsername) {
		this.dbUsername = dbUsername;
	}

	public String getDbPassword() {
		return dbPassword;
	}

	public void setDbPassword(String dbPassword) {
		this.dbPassword = dbPassword;
	}

	public String getPidFileName() {
		return pidFileName;
	}

	public void setPidFileName(String pidFileName) {
		this.pidFileName = pidFileName;
	}

	public int getPid() {
		return pid;
	}

	public void setPid(int pid) {
		this.pid = pid;
	}

	public void setPidFile(File pidFile) {
		this.pidFile = pidFile;
	}

	public boolean isExitAfterOnePass() {
		return exitAfterOnePass;
	}

	public void setExitAfterOnePass(boolean exitAfterOnePass) {
		this.exitAfterOnePass = exitAfterOnePass;
	}
}
