/*
 * Represents a file-system path as a resource. Its identifier is the path's URI. Basic attributes
 * are read from the path without following symbolic links. Content is read through the path
 * returned by getRealPath. The attribute view also implements BasicFileAttributeView, so
 * timestamps can be written back to the file.
 */
package com.garnorio.scanframework;

import com.garnorio.rxfiles.io.FastPath;
import com.garnorio.rxfiles.io.PathByteSource;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.io.ByteSource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;

import rx.functions.Func1;

/**
 * Represents a single file as a {@link Resource resource}.
 */
final class PathResource extends Resource
{
    static Func1<Path, Resource> toResource()
    {
        return new Func1<Path, Resource>()
        {
            @Override
            public Resource call(final Path path)
            {
                // Each path is converted to a FastPath before it is wrapped.
                return new PathResource(FastPath.asFastPath(path));
            }
        };
    }

    private static final class PathResourceAttributeView extends ResourceAttributeView implements BasicFileAttributeView
    {
        private final FastPath path;

        private PathResourceAttributeView(final FastPath path)
        {
            // The supplier runs on every attribute read. An IOException becomes an
            // IllegalStateException that keeps its cause; ResourceAttributeView turns a
            // NoSuchFileException root cause into a no-such-file result.
            super(path.toUri(), new Supplier<BasicFileAttributes>()
            {
                @Override
                public BasicFileAttributes get()
                {
                    try
                    {
                        return path.readAttributes(BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
                    }
                    catch (final IOException e)
                    {
                        throw new IllegalStateException("failed to produce basic file attributes for path: " + path, e);
                    }
                }
            });
            // Kept so setTimes can reach the file; the supplier above captures the constructor
            // argument directly.
            this.path = Preconditions.checkNotNull(path);
        }

        @Override
        public void setTimes(final FileTime lastModifiedTime, final FileTime lastAccessTime, final FileTime createTime) throws IOException
        {
            // Times are set through getRealPath, while the basic attributes above are read from
            // the path itself with NOFOLLOW_LINKS.
            Files.getFileAttributeView(path.getRealPath(), BasicFileAttributeView.class).setTimes(lastModifiedTime, lastAccessTime, createTime);
        }
    }

    private final FastPath path;
    private final ByteSource content;

    private PathResource(final FastPath path)
    {
        super(new PathResourceAttributeView(path));
        this.path = Preconditions.checkNotNull(path);
        // The content source is built once and bound to the real path at construction time.
        content = PathByteSource.create(path.getRealPath());
    }

    @Override
    protected <A extends BasicFileAttributes> A readAttributes(final Class<A> type) throws IOException
    {
        // Other attribute types are read without the NOFOLLOW_LINKS option that the view uses for
        // basic attributes.
        return path.readAttributes(type);
    }

    @Override
    public ByteSource content()
    {
        return content;
    }
}
