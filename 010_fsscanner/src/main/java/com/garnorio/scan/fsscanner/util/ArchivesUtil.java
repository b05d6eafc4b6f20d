/*
 * Classifies paths by file-name suffix with case-insensitive regular expressions matched against
 * the whole path string. It answers whether a path is an archive, zip-like or jar-like, and picks
 * a URI scheme prefix for it. It also holds default extension whitelists for the hash signatures.
 */
package com.garnorio.scan.fsscanner.util;

import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ArchivesUtil {
    /**
     * Extensions are listed without a dot, the same form the visitor gets from a file name when it
     * compares extensions.
     */
    public static final String[] DEFAULT_HASH_WHITE_LIST = new String[] { "apklib", "bin", "dll", "exe", "o", "so" };

    public static final String[] DEFAULT_CLEAN_HASH_WHITE_LIST = new String[] { "js" };

    private static final Logger logger = LoggerFactory.getLogger(ArchivesUtil.class);

    /**
     * matches() must cover the whole string, so the leading ".*" lets directories and a base name
     * come before the suffix: "/x/LIB.JAR" matches, "a.jar.bak" does not.
     */
    private static final Pattern archivePattern = Pattern.compile(".*\\.(tar|bz2|bzip|tgz|zip|jar|war|apg|ear|car|nbm|bz|gem|tbz|tbz2|sar|apk|nupkg|xpi|egg|xz|txz|tar\\.gz)",
            Pattern.CASE_INSENSITIVE);

    private static final Pattern zipPattern = Pattern.compile(".*\\.(zip|z|nupkg|xpi|egg)", Pattern.CASE_INSENSITIVE);

    private static final Pattern jarPattern = Pattern.compile(".*\\.(jar|war|rar|apk|ear|car|nbm)", Pattern.CASE_INSENSITIVE);

    private static final String DEFAULT_SCHEMA = "tar:";

    private ArchivesUtil() {
    };

    /**
     * Check's to see if the file path is an archive. Currently we support
     * ".*\.(tar|bz2|bzip|tgz|zip|jar|war|apg|ear|car|nbm|bz|gem|tbz|tbz2|sar|apk|nupkg|xpi|egg|xz|txz|tar\\.gz)"
     *
     * @return true if archive, false otherwise
     */
    public static boolean isArchive(final String path) {
        // A null String counts as not an archive and is never turned into a path.
        if (path != null) {
            return isArchive(FileSystems.getDefault().getPath(path));
        }
        return false;
    }

    public static boolean isArchive(final Path path) {
        final boolean matchesArchive = matchesFilePattern(archivePattern, path);
        logger.debug("isArchive():{} for path:'{}'", matchesArchive, path);
        return matchesArchive;
    }

    public static boolean isZip(final Path path) {
        final boolean matchesZip = matchesFilePattern(zipPattern, path);
        logger.debug("isZip():{} for path:'{}'", matchesZip, path);
        return matchesZip;
    }

    public static boolean isJar(final Path path) {
        final boolean matchesJar = matchesFilePattern(jarPattern, path);
        logger.debug("isJar():{} for path:'{}'", matchesJar, path);
        return matchesJar;
    }

    /**
     * Get's the proper archive schema for the file passed in. The default is tar
     * protocol.
     *
     * @return schema - one of: tar:, zip:, or bdjar:
     */
    public static String getArchiveSchema(final String path) {
        return getArchiveSchema(FileSystems.getDefault().getPath(path));
    }

    /**
     * Zip is tested before jar, and anything matching neither falls back to "tar:". So "a.egg"
     * gives "zip:", "a.war" gives "bdjar:", and both "a.tgz" and "notes.txt" give "tar:".
     */
    public static String getArchiveSchema(final Path path) {
        String schema = DEFAULT_SCHEMA;
        final String pathStr = path.toString();
        Matcher matcher = zipPattern.matcher(pathStr);
        if (matcher.matches()) {
            schema = "zip:";
        } else {
            matcher = jarPattern.matcher(pathStr);
            if (matcher.matches()) {
                schema = "bdjar:";
            }
        }
        logger.debug("getArchiveSchema():{} for path:'{}'", schema, pathStr);
        return schema;
    }

    /**
     * A null path counts as no match.
     */
    private static boolean matchesFilePattern(final Pattern pattern, final Path path) {
        boolean matches = false;
        if (path != null) {
            final Matcher matcher = pattern.matcher(path.toString());
            matches = matcher.matches();
        }
        return matches;
    }

}
