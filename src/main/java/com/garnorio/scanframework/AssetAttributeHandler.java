package com.garnorio.scanframework;

import com.google.common.base.Preconditions;

import javax.annotation.Nullable;

import rx.Observable;
import rx.functions.Func1;

/**
 * Abstraction for asset attribute handlers.
 * 
 * @param <T>
 *            the attribute value type
 */
public abstract class AssetAttributeHandler<T> implements Func1<Resource, Observable<AssetAttribute>>
{
    /**
     * Constructs an AssetAttributeHandler from a key and function that provides the value. The result of the function is expected to be non-null, or the AssetAttribute is not produced.
     */
    public static <T> AssetAttributeHandler<T> from(final Asset.Key<T> key, final Func1<Resource, T> function)
    {
        return new AssetAttributeHandler<T>(key)
        {
            @Override
            protected T apply(final Resource resource)
            {
                return function.call(resource);
            }
        };
    }

    private final Asset.Key<T> key;

    protected AssetAttributeHandler(final Asset.Key<T> key)
    {
        this.key = Preconditions.checkNotNull(key);
    }

    @Override
    public final Observable<AssetAttribute> call(final Resource resource)
    {
        try
        {
            final T value = apply(Preconditions.checkNotNull(resource));
            // A null result emits nothing instead of an attribute, since AssetAttribute refuses
            // null values.
            return value != null ? Observable.just(AssetAttribute.of(key, value)) : Observable.<AssetAttribute>empty();
        }
        catch (final Exception e)
        {
            // Exceptions become error emissions so a subscriber sees them in the stream rather
            // than at the call.
            return Observable.error(e);
        }
    }

    /**
     * Computes the attribute value for the specified resource. Subclasses must implement.
     * <p>
     * Returning {@code null} produces no attribute. Any exception thrown is emitted as an error.
     * 
     * @param resource
     *            the resource to process
     * @return the value for the new asset attribute
     * @throws Exception
     *             optional thrown exception
     */
    protected abstract @Nullable T apply(Resource resource) throws Exception;
}
