/*
 * Provides a partial basic attribute view that reports the view name "basic" and splits setTimes
 * into three separate setters. Each setter throws UnsupportedOperationException unless a subclass
 * overrides it, so a subclass supports only the times it can change. readAttributes comes from the
 * interface and is left for subclasses.
 */
package com.garnorio.scan.core.nio.file.spi;

import java.io.IOException;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.FileTime;

public abstract class AbstractBasicFileAttributeView implements BasicFileAttributeView {

    protected AbstractBasicFileAttributeView() {
    }

    @Override
    public final String name() {
        return "basic";
    }

    @Override
    public void setTimes(final FileTime lastModifiedTime, final FileTime lastAccessTime, final FileTime createTime) throws IOException {
        // A null time means leave it unchanged, so only non-null times reach a setter, in the
        // order modified, access, create. If one setter throws, the later ones are skipped.
        if (lastModifiedTime != null) {
            setLastModifiedTime(lastModifiedTime);
        }
        if (lastAccessTime != null) {
            setLastAccessTime(lastAccessTime);
        }
        if (createTime != null) {
            setCreateTime(createTime);
        }
    }

    /**
     * @param lastModifiedTime
     * @throws IOException
     * @throws UnsupportedOperationException
     */
    protected void setLastModifiedTime(final FileTime lastModifiedTime) throws IOException {
        // The default is to refuse; setTimes(t, null, null) succeeds only when this method is
        // overridden.
        throw new UnsupportedOperationException("setTime: lastModifiedTime");
    }

    /**
     * @param lastAccessTime
     * @throws IOException
     * @throws UnsupportedOperationException
     */
    protected void setLastAccessTime(final FileTime lastAccessTime) throws IOException {
        throw new UnsupportedOperationException("setTime: lastAccessTime");

    }

    /**
     * @param createTime
     * @throws IOException
     * @throws UnsupportedOperationException
     */
    protected void setCreateTime(final FileTime createTime) throws IOException {
        throw new UnsupportedOperationException("setTime: createTime");
    }

}
