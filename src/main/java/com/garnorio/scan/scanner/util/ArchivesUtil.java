/*
 * Classifies paths as archives by file-name suffix and chooses a URI scheme prefix for opening
 * them. Every test is a whole-string, case-insensitive regex on the path text, so the leading ".*"
 * lets any directory part through and only the ending decides the result.
 */
package com.garnorio.scan.scanner.util;

import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ArchivesUtil {
    private static final Logger logger = LoggerFactory.getLogger(ArchivesUtil.class);
    /**
     * Because matches() covers the whole string, "lib/App.JAR" matches while "app.jar.bak" does
     * not.
     */
    private static final Pattern archivePattern = Pattern.compile(
            ".*\\.(tar|bz2|bzip|tgz|zip|jar|war|apg|ear|car|nbm|bz|gem|tbz|tbz2|sar|apk|nupkg|xpi|egg|xz|txz|tar\\.gz)",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern zipPattern = Pattern.compile(".*\\.(zip|z|nupkg|xpi|egg)", Pattern.CASE_INSENSITIVE);
    private static final Pattern jarPattern = Pattern.compile(".*\\.(jar|war|rar|apk|ear|car|nbm)", Pattern.CASE_INSENSITIVE);
    /**
     * Used when neither the zip pattern nor the jar pattern matches, for example "a.tgz" gives
     * "tar:".
     */
    private static final String DEFAULT_SCHEMA = "tar:";

    private ArchivesUtil() {
    }

    /**
     * A null string yields false rather than reaching getPath.
     */
    public static boolean isArchive(final String path) {
        if (path != null) {
            return isArchive(FileSystems.getDefault().getPath(path));
        } else {
            return false;
        }
    }

    public static boolean isArchive(final Path path) {
        boolean isArchive = false;
        if (path != null) {
            final Matcher matcher = archivePattern.matcher(path.toString());
            isArchive = matcher.matches();
        }
        logger.debug("isArchive():{} for path:'{}'", isArchive, path);
        return isArchive;
    }

    /**
     * Has no null guard, unlike isArchive.
     */
    public static String getArchiveSchema(final String path) {
        return getArchiveSchema(FileSystems.getDefault().getPath(path));
    }

    /**
     * The zip pattern is tried first and then the jar pattern: "x.nupkg" gives "zip:", "x.war"
     * gives "bdjar:" and "x.txz" keeps "tar:".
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

}
