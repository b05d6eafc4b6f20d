/*
 * Wraps an iterator of directory entries, optionally filtered, as a stream that can be iterated
 * once. The first iterator() call returns the wrapped iterator and any later call throws
 * IllegalStateException. close() closes the iterator only when it is Closeable.
 */
package com.garnorio.scan.core.nio.file.spi;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.garnorio.scan.core.nio.file.DirectoryStreams;
import com.google.common.collect.Iterators;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AbstractDirectoryStream implements DirectoryStream<Path> {
    /**
     * Set to false by the first iterator() call; being atomic, only one of several concurrent
     * callers gets the iterator.
     */
    private final AtomicBoolean available = new AtomicBoolean(true);
    private final Iterator<Path> iterator;

    protected AbstractDirectoryStream(final Iterator<Path> iterator) {
        this.iterator = checkNotNull(iterator);
    }

    protected AbstractDirectoryStream(final Iterator<Path> iterator, final Filter<? super Path> filter) {
        // The filter is applied lazily as entries are pulled from the iterator.
        this(Iterators.filter(iterator, DirectoryStreams.asPredicate(filter)));
    }

    @Override
    public final Iterator<Path> iterator() {
        // getAndSet returns the previous value, so the first call sees true and passes, and the
        // second sees false and fails.
        checkState(available.getAndSet(false), "single use iterable");
        return iterator;
    }

    @Override
    public final void close() throws IOException {
        if (iterator instanceof Closeable) {
            ((Closeable) iterator).close();
        }
    }
}
