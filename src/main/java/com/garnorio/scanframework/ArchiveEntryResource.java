/*
 * Wraps one archive entry as a resource. The identifier URI is built from the entry's archiver
 * name, its archive's identifier and the entry name. Attributes are read straight from the entry.
 * Content is the entry's input stream, opened when the resource is constructed and handed out by a
 * single-use byte source. Callers must therefore read the content once; a second openStream call
 * fails with IOException.
 */
package com.garnorio.scanframework;

import com.garnorio.rxfiles.archive.Archive;
import com.garnorio.rxfiles.archive.reader.ArchiveEntryFileAttributes;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.io.ByteSource;
import com.google.common.net.UrlEscapers;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.concurrent.atomic.AtomicReference;

import rx.functions.Func1;

/**
 * Represents a single archive entry as a {@link Resource resource}.
 */
final class ArchiveEntryResource extends Resource
{
    /** Function that converts an archive entry into a {@link Resource resource} */
    static Func1<Archive.Entry, Resource> toResource()
    {
        // Each call of the returned function builds a new resource, which opens that entry's input
        // stream at once.
        return new Func1<Archive.Entry, Resource>()
        {
            @Override
            public Resource call(final Archive.Entry entry)
            {
                return new ArchiveEntryResource(entry);
            }
        };
    }

    /** Implementation of ResourceAttributeView that delegates to the archive entry */
    private static final class ArchiveEntryResourceAttributeView extends ResourceAttributeView
    {
        private ArchiveEntryResourceAttributeView(final Archive.Entry entry)
        {
            // The identifier is computed once, here; basic attributes are read from the entry each
            // time the supplier is asked.
            super(buildIdentifier(entry), new Supplier<BasicFileAttributes>()
            {
                @Override
                public BasicFileAttributes get()
                {
                    return entry.readAttributes(BasicFileAttributes.class);
                }
            });
        }

        private static URI buildIdentifier(final Archive.Entry entry)
        {
            // Example: archiver "zip", archive identifier "file:/tmp/x.zip" and entry name "a
            // b.txt" give "zip:file:%2Ftmp%2Fx.zip#a%20b.txt". The whole identifier is one escaped
            // path segment, so its slashes are escaped.
            final ArchiveEntryFileAttributes attrs = entry.readAttributes(ArchiveEntryFileAttributes.class);
            try
            {
                String scheme = attrs.archiverName();
                // A URI scheme must begin with a letter, so "7z" would not parse as a scheme.
                if (scheme.equals("7z"))
                    scheme = "sevenZ";
                return new URI(scheme + ':' + UrlEscapers.urlPathSegmentEscaper().escape(attrs.archiveIdentifier().toString()) + '#' + UrlEscapers.urlFragmentEscaper().escape(attrs.name()));
            }
            catch (final URISyntaxException e)
            {
                // Wrapped as unchecked so the failure can leave the attribute view's constructor
                // call.
                throw new IllegalStateException("failed to construct URI", e);
            }
        }
    }

    /** ByteSource implementation that delegates to an existing stream and can only be consumed once */
    private class SingleUseByteSource extends ByteSource
    {
        /**
         * Holds the stream until the first openStream call, then null.
         */
        private final AtomicReference<InputStream> stream;

        private SingleUseByteSource(final InputStream stream)
        {
            this.stream = new AtomicReference<InputStream>(stream);
        }

        @Override
        public InputStream openStream() throws IOException
        {
            // Taking and clearing in one atomic step means only one caller, even across threads,
            // ever receives the stream.
            final InputStream stream = this.stream.getAndSet(null);
            if (stream != null)
                return stream;
            throw new IOException("single use stream is already consumed");
        }
    }

    /** Entry represented by this resource */
    private final Archive.Entry entry;

    /** Cached content byte source */
    private final ByteSource content;

    /** Constructs a new resource with the specified archive entry */
    private ArchiveEntryResource(final Archive.Entry entry)
    {
        // Because super must run first, the identifier is read from the entry before the null
        // check below.
        super(new ArchiveEntryResourceAttributeView(entry));
        this.entry = Preconditions.checkNotNull(entry);
        // The entry's stream is opened here, at construction, not when content is first read.
        content = new SingleUseByteSource(entry.getInputStream());
    }

    @Override
    protected <A extends BasicFileAttributes> A readAttributes(final Class<A> type)
    {
        // Any requested attribute type comes straight from the entry; Resource.attributes decides
        // what a failure or null result means.
        return entry.readAttributes(type);
    }

    @Override
    public ByteSource content()
    {
        return content;
    }
}
