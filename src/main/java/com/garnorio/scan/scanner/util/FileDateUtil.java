/*
 * Reads a path's modification and creation times without following symbolic links and converts
 * them to Joda DateTime values. A time at or before the epoch comes back as null.
 */
package com.garnorio.scan.scanner.util;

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
    }

    /**
     * I/O failures propagate to the caller.
     */
    public static DateTime getModifiedOn(final Path path) throws IOException {
        final FileTime fileTime = Files.getLastModifiedTime(path, LinkOption.NOFOLLOW_LINKS);
        final DateTime lastModifiedOn = toDateTime(fileTime);
        return lastModifiedOn;
    }

    /**
     * A file system that cannot supply the attributes gives null, but an IOException still
     * propagates.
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

    /**
     * Non-positive millisecond values map to null: 0 ms, the epoch itself, gives null, and 1000 ms
     * gives a DateTime one second after it.
     */
    private static DateTime toDateTime(final FileTime fileTime) {
        final DateTime lastModifiedOn = fileTime.toMillis() > 0 ? new DateTime(fileTime.toMillis()) : null;
        return lastModifiedOn;
    }

}
