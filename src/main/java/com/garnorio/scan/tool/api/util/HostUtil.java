/*
 * Returns the local host name filtered down to letters, digits, dots and hyphens. It falls back to
 * the host's IP address when the name cannot be resolved or filters to nothing, and to "localhost"
 * when the address lookup also fails.
 */
package com.garnorio.scan.tool.api.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class HostUtil {
    private static final String DEFAULT_NAME = "localhost";

    private static final Logger logger = LoggerFactory.getLogger(HostUtil.class);

    private HostUtil() {
    }

    public static String getHostName() {
        String hostName = null;

        try {
            hostName = InetAddress.getLocalHost().getHostName();
            // Only allow a-z A-Z 0-9 . and -
            hostName = hostName.replaceAll("[^a-zA-Z0-9-.]", "");

        } catch (final UnknownHostException e) {
            logger.debug("Unable to determine hostname - default to IP...");

            final String ip = getHostIpAddr();
            if (ip != null) {
                return ip;
            }
        }
        // A name made only of removed characters, such as "___", ends up empty and takes the IP
        // path.
        return (hostName == null || hostName.length() == 0) ? getHostIpAddr() : hostName;
    }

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
