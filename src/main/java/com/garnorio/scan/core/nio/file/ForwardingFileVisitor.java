/*
 * Base for file visitors that pass each of the four callbacks to the visitor returned by
 * delegate(), so a subclass overrides only the callbacks it changes. delegate() is called again on
 * every callback, so it must return a usable visitor each time.
 */
package com.garnorio.scan.core.nio.file;

import com.google.common.base.Preconditions;
import com.google.common.collect.ForwardingObject;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

public abstract class ForwardingFileVisitor<T> extends ForwardingObject implements FileVisitor<T> {
    protected ForwardingFileVisitor() {
    }

    @Override
    protected abstract FileVisitor<T> delegate();

    @Override
    public FileVisitResult preVisitDirectory(final T dir, final BasicFileAttributes attrs) throws IOException {
        return delegate().preVisitDirectory(dir, attrs);
    }

    @Override
    public FileVisitResult visitFile(final T file, final BasicFileAttributes attrs) throws IOException {
        return delegate().visitFile(file, attrs);
    }

    @Override
    public FileVisitResult visitFileFailed(final T file, final IOException exc) throws IOException {
        return delegate().visitFileFailed(file, exc);
    }

    @Override
    public FileVisitResult postVisitDirectory(final T dir, final IOException exc) throws IOException {
        return delegate().postVisitDirectory(dir, exc);
    }

    /**
     * Keeps one non-null delegate fixed at construction; delegate() is final, so subclasses cannot
     * redirect calls.
     */
    public static abstract class SimpleForwardingFileVisitor<T> extends ForwardingFileVisitor<T> {
        private final FileVisitor<T> delegate;

        protected SimpleForwardingFileVisitor(final FileVisitor<T> delegate) {
            this.delegate = Preconditions.checkNotNull(delegate);
        }

        @Override
        protected final FileVisitor<T> delegate() {
            return this.delegate;
        }
    }
}
