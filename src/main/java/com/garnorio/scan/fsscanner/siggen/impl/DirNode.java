/*
 * Represents one open directory during a walk. It holds the directory path, its DirectoryStream,
 * an iterator over the entries in sorted order, and a skip flag. The caller must close the stream,
 * which it reaches through stream().
 */
package com.garnorio.scan.fsscanner.siggen.impl;

import java.nio.file.DirectoryStream;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Iterator;
import java.util.stream.StreamSupport;

public class DirNode {

    private final Path path;
    private final DirectoryStream<Path> stream;
    private final Iterator<Path> iterator;
    private boolean skipped;

    public DirNode(final Path path, final DirectoryStream<Path> stream) {
        this.path = path;
        this.stream = stream;
        // Sorting reads the whole stream when the object is built, so the entries come back in the
        // same order on every run. Comparison uses the String form of each path, so "dir/B" comes
        // before "dir/a".
        iterator = StreamSupport.stream(stream.spliterator(), false)
                .sorted(Comparator.comparing(Path::toString))
                .iterator();
    }

    public Path getPath() {
        return path;
    }

    public DirectoryStream<Path> stream() {
        return stream;
    }

    public Iterator<Path> iterator() {
        return iterator;
    }

    /**
     * Only records the flag. The iterator is left unchanged, and the caller decides what a skipped
     * node means.
     */
    public void skip() {
        skipped = true;
    }

    public boolean skipped() {
        return skipped;
    }

}
