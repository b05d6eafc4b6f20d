package com.garnorio.scan.fsscanner.util;

import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ArchivesUtil {
	/**
	 * Extensions stored without a leading dot.
	 */
	public static final String[] DEFAULT_HASH_WHITE_LIST = { "apklib", "bin", "dll", "exe", "o", "so", "js" };
	public static final String[] DEFAULT_CLEAN_HASH_WHITE_LIST = { "js" };

    private static final Logger logger = LoggerFactory.getLogger(ArchivesUtil.class);

    /**
     * Matching uses matches(), so the whole path must end in one of these extensions,
     * case-insensitively; "a.ZIP" matches, "a.zip.bak" does not. This list differs from zipPattern
     * and jarPattern: ".rar" and ".z" count as zip or jar but not as archives.
     */
    private static final Pattern archivePattern = Pattern.compile(".*\\.(tar|bz2|bzip|tgz|zip|jar|war|apg|ear|car|nbm|bz|gem|tbz|tbz2|sar|apk|nupkg|xpi|egg|xz|txz|tar\\.gz)", Pattern.CASE_INSENSITIVE);
    private static final Pattern zipPattern = Pattern.compile(".*\\.(zip|z|nupkg|xpi|egg)", Pattern.CASE_INSENSITIVE);
    private static final Pattern jarPattern = Pattern.compile(".*\\.(jar|war|rar|apk|ear|car|nbm)", Pattern.CASE_INSENSITIVE);

    private static final String DEFAULT_SCHEMA = "tar:";

    private ArchivesUtil() {
    }

    /**
     * A null path returns false instead of throwing.
     */
    public static boolean isArchive(final String path) {
        if (path != null) {
            return isArchive(FileSystems.getDefault().getPath(path));
        } else {
            return false;
        }
    }

    public static boolean isArchive(final Path path) {
        final boolean matchesArchive = matchesFilePattern(archivePattern, path);
        logger.debug("isArchive():{} for path:'{}'", matchesArchive, path);
        return matchesArchive;
    }

    /**
     * Whether or not the given path is a zip archive.
     *
     * @param path
     *            the path to test with
     * @return whether or not the path is a zip archive
     */
    public static boolean isZip(final Path path) {
        final boolean matchesZip = matchesFilePattern(zipPattern, path);
        logger.debug("isZip():{} for path:'{}'", matchesZip, path);
        return matchesZip;
    }

    /**
     * Whether or not the given path is a Jar archive.
     *
     * @param path
     *            the path to test with
     * @return whether or not the path is a Jar archive
     */
    public static boolean isJar(final Path path) {
        final boolean matchesJar = matchesFilePattern(jarPattern, path);
        logger.debug("isJar():{} for path:'{}'", matchesJar, path);
        return matchesJar;
    }

    /**
     * Return the schema for the type of archive that the given path points to.
     *
     * @param path
     *            the path of the file to get an archive schema for, in string format
     * @return the archive schema
     */
    public static String getArchiveSchema(final String path) {
        // Unlike isArchive, a null string is passed on to getPath.
        return getArchiveSchema(FileSystems.getDefault().getPath(path));
    }

    /**
     * Return the schema for the type of archive that the given path points to.
     *
     * @param path
     *            the path of the file to get an archive schema for
     * @return the archive schema
     */
    public static String getArchiveSchema(final Path path) {
        // Anything matching neither the zip nor the jar pattern gets "tar:", including names that
        // are not archives at all, so call isArchive first when that matters.
        String schema = DEFAULT_SCHEMA;
        final String pathStr = path.toString();
        // Zip is tested before jar; a name matching both would get "zip:". The ".z" ending maps to
        // "zip:", while ".bz", like the other bzip names, gets "tar:".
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
     * A null path never matches; the full path string, not only the file name, is tested.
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
