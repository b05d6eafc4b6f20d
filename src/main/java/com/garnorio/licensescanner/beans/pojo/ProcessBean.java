/*
 * Pairs a host name with a process name; the constructor takes hostname first, the reverse of the
 * field order, so swapped String arguments compile without error.
 */
package com.garnorio.licensescanner.beans.pojo;

public class ProcessBean {

	private String processName;

	private String hostname;

	public String getProcessName() {
		return processName;
	}

	public void setProcessName(String processName) {
		this.processName = processName;
	}

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public ProcessBean(String hostname, String processName) {
		super();
		this.processName = processName;
		this.hostname = hostname;
	}

}
