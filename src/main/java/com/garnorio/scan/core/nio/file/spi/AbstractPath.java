package com.garnorio.scan.core.nio.file.spi;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.collect.AbstractIterator;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.Path;
import java.nio.file.ProviderMismatchException;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Iterator;

public abstract class AbstractPath implements Path {
    /**
     * Shared empty array, so the two-argument register call passes no modifiers.
     */
    private static final WatchEvent.Modifier[] DEFAULT_MODIFIERS = new WatchEvent.Modifier[0];

    private final FileSystem fileSystem;

    protected AbstractPath(final FileSystem fileSystem) {
        this.fileSystem = checkNotNull(fileSystem);
    }

    @Override
    public FileSystem getFileSystem() {
        return fileSystem;
    }

    /**
     * Check whether {@code other} is appropriate for use in operations with this path.
     *
     * @return the path cast to {@link AbstractPath}
     * @throws NullPointerException
     *             if {@code other} is {@code null}
     * @throws ProviderMismatchException
     *             if {@code other} is not an instance of this path's class created by the same
     *             {@linkplain #getFileSystem() file system} as this path
     */
    protected AbstractPath checkPath(final Path other) throws NullPointerException, ProviderMismatchException {
        // The file system is compared by identity, so paths from two instances of the same file
        // system type are rejected.
        if (getFileSystem() != other.getFileSystem()) {
            throw new ProviderMismatchException();
        }
        // other must be this path's class or a subclass of it.
        if (!getClass().isAssignableFrom(other.getClass())) {
            throw new ProviderMismatchException();
        }
        return getClass().cast(other);
    }

    @Override
    public Path resolveSibling(final Path other) {
        checkNotNull(other);
        final Path parent = getParent();
        // Without a parent, e.g. a single relative name, the sibling is other itself.
        return parent != null ? parent.resolve(other) : other;
    }

    @Override
    public WatchKey register(final WatchService watcher, final WatchEvent.Kind<?>... events) throws IOException {
        return register(watcher, events, DEFAULT_MODIFIERS);
    }

    /**
     * {@inheritDoc}
     * <p>
     * This method return a read-only iterator over the name elements of this path.
     *
     * @see #getNameCount()
     * @see #getName(int)
     */
    @Override
    public Iterator<Path> iterator() {
        return new AbstractIterator<Path>() {
            private int i = 0;

            @Override
            protected Path computeNext() {
                // getNameCount is read again on every step. remove is rejected by the Guava
                // AbstractIterator. For a/b/c this yields a, b, then c.
                return i < getNameCount() ? getName(i++) : endOfData();
            }
        };
    }

    @Override
    public Path resolve(final String other) {
        // The string is parsed by this path's own file system, so the Path overload's provider
        // checks pass for it.
        return resolve(getFileSystem().getPath(other));
    }

    @Override
    public final Path resolveSibling(final String other) {
        return resolveSibling(getFileSystem().getPath(other));
    }

    @Override
    public final boolean startsWith(final String other) {
        return startsWith(getFileSystem().getPath(other));
    }

    @Override
    public final boolean endsWith(final String other) {
        return endsWith(getFileSystem().getPath(other));
    }

    /**
     * Not supported by default. It is up to sub-classes to provide watching of paths.
     */
    @Override
    public WatchKey register(final WatchService watcher, final WatchEvent.Kind<?>[] events, final WatchEvent.Modifier... modifiers) throws IOException {
        checkNotNull(watcher, "watcher");
        checkNotNull(events, "events");
        checkNotNull(modifiers, "modifiers");
        throw new UnsupportedOperationException();
    }

    /**
     * Not supported.
     *
     * @return never
     * @throws UnsupportedOperationException
     *             always
     */
    @Override
    public File toFile() {
        throw new UnsupportedOperationException();
    }

}
