/*
 * Ends a file walk once the current thread is interrupted, returning TERMINATE instead of
 * forwarding to the delegate. isInterrupted leaves the flag set, so the caller can still see the
 * interruption after the walk; visitFileFailed is forwarded unchecked.
 */
package com.garnorio.scan.core.nio.file;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

public class InterruptibleFileVisitor<T> extends ForwardingFileVisitor.SimpleForwardingFileVisitor<T> {
    public InterruptibleFileVisitor(final FileVisitor<T> delegate) {
        super(delegate);
    }

    @Override
    public FileVisitResult preVisitDirectory(final T dir, final BasicFileAttributes attrs) throws IOException {
        if (Thread.currentThread().isInterrupted()) {
            return FileVisitResult.TERMINATE;
        } else {
            return super.preVisitDirectory(dir, attrs);
        }
    }

    /**
     * A directory that finished with an error is still forwarded so the delegate sees exc; only a
     * clean finish is cut short.
     */
    @Override
    public FileVisitResult postVisitDirectory(final T dir, final IOException exc) throws IOException {
        if (exc == null && Thread.currentThread().isInterrupted()) {
            return FileVisitResult.TERMINATE;
        } else {
            return super.postVisitDirectory(dir, exc);
        }
    }

    @Override
    public FileVisitResult visitFile(final T file, final BasicFileAttributes attrs) throws IOException {
        if (Thread.currentThread().isInterrupted()) {
            return FileVisitResult.TERMINATE;
        } else {
            return super.visitFile(file, attrs);
        }
    }
}
