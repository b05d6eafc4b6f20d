package com.garnorio.scan.cli.impl;

import com.garnorio.core.util.HostUtil;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ScanUtil {

    /**
     * Constant used internally when a const unique name cannot be determined.
     */
    public static final String UNKNOWN_NAME = "unknown";
    private static final Logger logger = LoggerFactory.getLogger(ScanUtil.class);
    // constants
    private static final String URI_SEPARATOR = "/";
    private static final String URI_SEPARATOR_REGEXP = Pattern.quote(URI_SEPARATOR);
    private static final String ARCHIVE_FILE_SEPARATOR = "!" + URI_SEPARATOR;

    private ScanUtil() {
    }

    public static String generatedScanName(final String scanUri) {
        final String hostName = HostUtil.getHostName();
        final String result;

        // Empty, null or "/" URIs have no last segment to use, so they fall back to UNKNOWN_NAME.
        final String testName = (scanUri == null || "".equals(scanUri) || "/".equals(scanUri)) ? null : scanUri;
        if (testName != null) {
            final String[] tokenized = testName.split(URI_SEPARATOR_REGEXP);
            // split drops trailing empty strings, so "a/b/" yields "b". A URI of only slashes
            // besides "/", such as "//", yields an empty array and throws.
            result = hostName + "-" + tokenized[tokenized.length - 1];
        } else {
            result = hostName + "-" + UNKNOWN_NAME;
        }

        logger.debug("Generated scan name: '{}' -> '{}'", scanUri, result);
        return result;
    }

    public static URI resolveRoot(String arg) throws IOException {
        if (arg == null || "".equals(arg)) {
            return null;
        }
        // Only one trailing separator is removed, so that "dir/" and "dir" resolve the same.
        if (arg.length() > 1 && (arg.endsWith(URI_SEPARATOR) || arg.endsWith("\\"))) {
            arg = arg.substring(0, arg.length() - 1);
        }

        final File file = new File(arg);

        final String canonicalPath = file.getCanonicalPath();
        try {
            // Use the canonical path with the local host name
            logger.debug("resolveRoot File(arg:{})... ", arg);
            // The host name is used as the URI authority. A host name that is not a legal
            // authority throws URISyntaxException, which falls back to a URI with no host.
            return new URI("file", HostUtil.getHostName(), canonicalPath, null);
        } catch (final URISyntaxException e) {
            logger.debug("resolveRoot failure - default to absolute method - e.getMessage(): {}", e.getMessage());
            // A best effort attempt.
            final File canonicalFile = file.getCanonicalFile();
            return canonicalFile.toURI();
        }
    }

    /**
     * Return non-archive path extracted from URI. <br/>
     * A URI starting with 'file:' is returned unchanged. For a URI such as
     * 'jar:file:/c:/<beginning of path>/fooBar-1.2.3.jar!/fooAntLib.xml', returns the directory
     * holding the archive, 'file:/c:/<beginning of path>'.
     *
     * @param uri the URI to examine, may be null
     */
    public static String nonArchivePath(final URI uri) {
        final String result;
        if (uri != null) {
            final String path = uri.toString();
            // A URI whose text begins with file: is returned unchanged.
            if (path.indexOf("file:") == 0) {
                result = path;
            } else if (path.indexOf(ARCHIVE_FILE_SEPARATOR) > -1 && path.indexOf("file:") > 0) {
                final String firstSegment = path.split(ARCHIVE_FILE_SEPARATOR)[0];
                // Cuts from "file:" to the last "/" before the archive entry, which drops the
                // archive name. For jar:file:/c:/x/a.jar!/b.xml this gives file:/c:/x.
                result = firstSegment.substring(firstSegment.indexOf("file:"), firstSegment.lastIndexOf(URI_SEPARATOR));
            } else {
                result = path;
            }
        } else {
            result = null;
        }
        return result;
    }
}
