package com.garnorio.scan.core.nio.file.spi;

import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;

/**
 * Basic attributes with the defaults of {@link BasicFileAttributes}: access and creation times
 * fall back to the last-modified time, there are no links and no file key.
 */
public abstract class AbstractBasicFileAttributes implements BasicFileAttributes {

    protected AbstractBasicFileAttributes() {
    }

    @Override
    public FileTime lastAccessTime() {
        return lastModifiedTime();
    }

    @Override
    public FileTime creationTime() {
        return lastModifiedTime();
    }

    @Override
    public boolean isSymbolicLink() {
        return false;
    }

    @Override
    public boolean isOther() {
        return !isRegularFile() && !isDirectory() && !isSymbolicLink();
    }

    @Override
    public Object fileKey() {
        return null;
    }
}
