/*
 * Rejects paths whose basic attributes report "other", meaning not a regular file, directory or
 * symbolic link, such as a device or a pipe, and logs them at debug level. It accepts every other
 * path, including any path whose attributes cannot be read.
 */
package com.garnorio.scan.fsscanner.impl;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.attribute.BasicFileAttributes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileAttributesPathMatcher implements PathMatcher {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Override
    public boolean matches(Path path) {
        BasicFileAttributes attr = null;
        try {
            // Called without NOFOLLOW_LINKS, so a symbolic link is judged by what it points to.
            attr = Files.readAttributes(path, BasicFileAttributes.class);
        } catch (final IOException ex) {
            // Attributes can't be read, so the path is let through
            return true;
        }

        if (attr.isOther()) {
            logger.debug("Found not regular file: " + path.toAbsolutePath());
            return false;
        }

        return true;
    }

}
