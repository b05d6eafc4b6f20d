/*
 * Finds a name for the local host, falling back to its IP address and then to "localhost" when
 * lookups fail.
 */
package com.garnorio.core.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class HostUtil {

	private static final String DEFAULT_NAME = "localhost";

	private static final Logger logger = LoggerFactory.getLogger(HostUtil.class);

	private HostUtil() {
		// no default constructor
	}

	public static String getHostName() {
		String hostName = null;
		try {
			// Strips every character outside the pattern's set; if the name comes out empty, the
			// IP address is used instead.
			hostName = InetAddress.getLocalHost().getHostName().replaceAll("[^a-zA-Z0-9-.]", "");
		} catch (UnknownHostException e) {
			logger.debug("Unable to determine hostname - default to IP...");
			String ip = getHostIpAddr();
			if (ip != null) {
				return ip;
			}
		}
		return (hostName == null || hostName.length() == 0) ? getHostIpAddr() : hostName;
	}

	public static String getHostIpAddr() {
		String ip = null;
		try {
			// When the lookup fails, "localhost" is returned rather than null.
			ip = InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e1) {
			ip = DEFAULT_NAME;
			logger.warn("Unable to determine IP - default to {}.", ip);
		}
		return ip;
	}
}
