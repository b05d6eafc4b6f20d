/*
 * Reads a path's last-modified and creation times as Joda DateTime values without following
 * symbolic links, so a link reports its own times.
 */
package com.garnorio.scan.fsscanner.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FileDateUtil {

    private static final Logger logger = LoggerFactory.getLogger(FileDateUtil.class);

    private FileDateUtil() {
    };

    public static DateTime getModifiedOn(final Path path) throws IOException {
        final FileTime fileTime = Files.getLastModifiedTime(path, LinkOption.NOFOLLOW_LINKS);
        final DateTime lastModifiedOn = toDateTime(fileTime);
        return lastModifiedOn;
    }

    /**
     * If reading the attributes throws UnsupportedOperationException, the result is null instead
     * of an exception; IOExceptions still propagate.
     */
    public static DateTime getCreatedOn(final Path path) throws IOException {
        DateTime creationTime = null;
        try {
            final BasicFileAttributes attrs = Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            creationTime = toDateTime(attrs.creationTime());
        } catch (final UnsupportedOperationException uoe) {
            logger.debug("getCreationTime: path:'{}' - UnsupportedOperationException: '{}'", path, uoe.getMessage());
        }
        return creationTime;
    }

    private static DateTime toDateTime(final FileTime fileTime) {
        // Times at or before the epoch count as unknown: 0 ms or any negative value gives null.
        final DateTime lastModifiedOn = (fileTime.toMillis() > 0L) ? new DateTime(fileTime.toMillis()) : null;
        return lastModifiedOn;
    }

}
