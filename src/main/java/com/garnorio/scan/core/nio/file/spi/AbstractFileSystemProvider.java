package com.garnorio.scan.core.nio.file.spi;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import java.io.IOException;
import java.nio.file.ClosedFileSystemException;
import java.nio.file.CopyOption;
import java.nio.file.FileStore;
import java.nio.file.FileSystem;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.ProviderMismatchException;
import java.nio.file.ReadOnlyFileSystemException;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.spi.FileSystemProvider;

public abstract class AbstractFileSystemProvider extends FileSystemProvider {

    protected AbstractFileSystemProvider() {
    }

    /**
     * Checks if a path is valid for the file system.
     *
     * @param <P>
     *            the path type
     * @param path
     *            the path
     * @param pathClass
     *            the expected path type
     * @return {@code path}, cast to {@code pathClass}
     * @throws ProviderMismatchException
     *             if {@code path} is not an instance of {@code pathClass}, or is not a path associated with this provider.
     */
    protected <P extends Path> P checkPath(final Path path, final Class<P> pathClass) throws ProviderMismatchException {
        // The provider is compared by identity and then the path type is checked, so a path from
        // another provider instance fails even if its class matches.
        if (path.getFileSystem().provider() != this || !pathClass.isAssignableFrom(path.getClass())) {
            throw new ProviderMismatchException();
        }
        return pathClass.cast(path);
    }

    /**
     * Checks if a file system is open.
     *
     * @param fs
     *            the file system
     * @return {@code fs} if open
     * @throws ClosedFileSystemException
     *             if the file system is not open
     */
    protected FileSystem checkOpen(final FileSystem fs) throws ClosedFileSystemException {
        if (!fs.isOpen()) {
            throw new ClosedFileSystemException();
        }
        return fs;
    }

    /**
     * Checks if a file store is writable.
     *
     * @param fileStore
     *            the file store
     * @return {@code fileStore} if writable
     * @throws ReadOnlyFileSystemException
     *             if {@code fileStore} is read-only
     */
    protected FileStore checkWritableStore(final FileStore fileStore) throws ReadOnlyFileSystemException {
        // A read-only store fails before any write work, so callers see
        // ReadOnlyFileSystemException instead of UnsupportedOperationException.
        if (fileStore.isReadOnly()) {
            throw new ReadOnlyFileSystemException();
        }
        return fileStore;
    }

    @Override
    public void createDirectory(final Path dir, final FileAttribute<?>... attrs) throws IOException {
        // The checks run before the final throw, so a null argument, foreign path or read-only
        // store is reported with its own exception. Subclasses that support the operation override
        // the whole method.
        checkNotNull(attrs);
        checkPath(dir, Path.class);
        checkWritableStore(getFileStore(dir));
        throw new UnsupportedOperationException();
    }

    @Override
    public void delete(final Path path) throws IOException {
        checkPath(path, Path.class);
        checkWritableStore(getFileStore(path));
        throw new UnsupportedOperationException();
    }

    @Override
    public void copy(final Path source, final Path target, final CopyOption... options) throws IOException {
        checkNotNull(options);
        checkPath(source, Path.class);
        checkPath(target, Path.class);
        // Only the target's store must be writable; the source is only checked to belong to this
        // provider.
        checkWritableStore(getFileStore(target));
        throw new UnsupportedOperationException();
    }

    @Override
    public void move(final Path source, final Path target, final CopyOption... options) throws IOException {
        checkNotNull(options);
        checkPath(source, Path.class);
        checkPath(target, Path.class);
        checkWritableStore(getFileStore(target));
        throw new UnsupportedOperationException();
    }

    @Override
    public void setAttribute(final Path path, final String attribute, final Object value, final LinkOption... options) throws IOException {
        // A null attribute name fails here with IllegalArgumentException rather than
        // NullPointerException.
        checkArgument(attribute != null);
        checkNotNull(options);
        checkPath(path, Path.class);
        checkWritableStore(getFileStore(path));
        throw new UnsupportedOperationException();
    }
}
