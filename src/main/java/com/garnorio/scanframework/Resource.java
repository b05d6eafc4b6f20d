package com.garnorio.scanframework;

import com.google.common.base.Preconditions;
import com.google.common.io.ByteSource;

import java.nio.file.attribute.BasicFileAttributes;

import javax.annotation.Nullable;

public abstract class Resource
{
    private final ResourceAttributeView resourceAttributeView;

    protected Resource(final ResourceAttributeView resourceAttributeView)
    {
        this.resourceAttributeView = Preconditions.checkNotNull(resourceAttributeView);
    }

    protected final ResourceAttributeView getResourceAttributeView()
    {
        return resourceAttributeView;
    }

    public final @Nullable <A extends BasicFileAttributes> A attributes(final Class<A> type)
    {
        try
        {
            // ResourceFileAttributes come from the view, which carries the archive flag and
            // content type, not from the subclass.
            if (type.equals(ResourceFileAttributes.class))
                return type.cast(getResourceAttributeView().readAttributes());
            else
                return readAttributes(type);
        }
        catch (final Exception e)
        {
            // Basic and resource attributes are required, so their failure is fatal; any other
            // view type is optional and yields null.
            if (type.equals(BasicFileAttributes.class) || type.equals(ResourceFileAttributes.class))
                throw new IllegalStateException("request for " + type.getSimpleName() + " failed", e);
            else
                return null;
        }
    }

    /**
     * Retrieve attributes for this resource
     * 
     * @param <A>
     *            attribute view type
     * @param type
     *            type of attribute view
     * @return the attributes
     * @throws Exception Exceptions are caught by {@link Resource#attributes(Class)}, which returns null for most types
     */
    protected abstract @Nullable <A extends BasicFileAttributes> A readAttributes(Class<A> type) throws Exception;

    /**
     * Get the content byte source for this resource
     * 
     * @return the content bytesource
     */
    public abstract ByteSource content();
}
