/*
 * Resolves the local machine's host name. When that lookup fails it falls back to the IP address
 * text, and when that fails too it falls back to "localhost".
 */
package com.garnorio.scan.scanner.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class HostUtil {
    private static final String DEFAULT_NAME = "localhost";
    private static final Logger logger = LoggerFactory.getLogger(HostUtil.class);

    private HostUtil() {
    }

    /**
     * On failure it calls getHostIpAddr, which repeats the same local lookup; if that fails again,
     * "localhost" comes back.
     */
    public static String getHostName() {
        String hostName = null;
        try {
            hostName = InetAddress.getLocalHost().getHostName();
        } catch (final UnknownHostException e) {
            logger.debug("Unable to determine hostname - default to IP...");
            final String ip = getHostIpAddr();
            if (ip != null) {
                return ip;
            }
        }
        return hostName;
    }

    /**
     * Gives "localhost" instead of null when the local address cannot be resolved.
     */
    public static String getHostIpAddr() {
        String ip = null;
        try {
            ip = InetAddress.getLocalHost().getHostAddress();
        } catch (final UnknownHostException e1) {
            ip = DEFAULT_NAME;
            logger.warn("Unable to determine IP - default to {}.", ip);
        }
        return ip;
    }

}
