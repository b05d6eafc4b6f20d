/*
 * Combines a fixed identifier, lazily supplied basic attributes and two mutable fields, the
 * archive flag and the content type, into a ResourceFileAttributes result. Both fields are atomic,
 * so they can be set from other threads, for example by the archive expander's setArchive. Each
 * readAttributes call sees their current values.
 */
package com.garnorio.scanframework;

import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.base.Throwables;
import com.google.common.net.MediaType;

import java.net.URI;
import java.nio.file.NoSuchFileException;
import java.nio.file.attribute.AttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class ResourceAttributeView implements AttributeView
{
    private final URI identifier;
    private final Supplier<BasicFileAttributes> basicFileAttributes;
    private final AtomicBoolean archive = new AtomicBoolean();
    /**
     * Starts as octet-stream, which ArchiveExpander treats as an unknown type that might be an
     * archive.
     */
    private final AtomicReference<MediaType> contentType = new AtomicReference<MediaType>(MediaType.OCTET_STREAM);

    protected ResourceAttributeView(final URI identifier, final Supplier<BasicFileAttributes> basicFileAttributes)
    {
        this.identifier = Preconditions.checkNotNull(identifier);
        this.basicFileAttributes = Preconditions.checkNotNull(basicFileAttributes);
    }

    @Override
    public final String name()
    {
        return "resource";
    }

    public ResourceFileAttributes readAttributes()
    {
        try
        {
            // The fields are read at call time, so a returned object does not follow later
            // setArchive or setContentType calls.
            return new SimpleResourceFileAttributes(identifier, archive.get(), contentType.get(), basicFileAttributes.get());
        }
        catch (final RuntimeException e)
        {
            // Only a missing file, found anywhere in the cause chain, becomes a placeholder
            // result; every other runtime failure is rethrown.
            if (Throwables.getRootCause(e) instanceof NoSuchFileException)
                return new NoSuchFileResourceFileAttributes(identifier);
            throw e;
        }
    }

    public final void setArchive(final boolean archive)
    {
        this.archive.set(archive);
    }

    public final void setContentType(final MediaType contentType)
    {
        this.contentType.set(Preconditions.checkNotNull(contentType));
    }
}
