/*
 * Computes MD5 or SHA-1 digests of a file's bytes and returns them as text. The string overloads
 * resolve the name on the default file system, and the Path overloads pass the chosen hash
 * function to one shared helper. A null name or path gives null rather than an exception.
 */
package com.garnorio.scan.scanner.util;

import com.google.common.hash.HashCode;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;
import com.google.common.io.ByteSource;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.spi.FileSystemProvider;

public final class HashUtil {

    private HashUtil() {
    }

    public static String md5(final String fullFileName) throws IOException {
        if (fullFileName == null) {
            return null;
        }
        // A name is looked up on the default file system only, so it cannot point inside an
        // archive.
        final Path path = FileSystems.getDefault().getPath(fullFileName);
        return md5(path);
    }

    public static String sha1(final String fullFileName) throws IOException {
        if (fullFileName == null) {
            return null;
        }
        final Path path = FileSystems.getDefault().getPath(fullFileName);
        return sha1(path);
    }

    public static String md5(final Path path) throws IOException {
        return hash(path, Hashing.md5());
    }

    public static String sha1(final Path path) throws IOException {
        return hash(path, Hashing.sha1());
    }

    /**
     * The stream is opened through the path's own provider, so paths inside archive file systems
     * hash the same way plain files do. The result is lowercase hex.
     */
    private static String hash(final Path path, final HashFunction hashFunction) throws IOException {
        if (path == null) {
            return null;
        }
        // Guava's ByteSource.hash opens, reads and closes the stream itself, and a read or open
        // failure surfaces as IOException.
        final HashCode hash = new ByteSource() {
            @Override
            public InputStream openStream() throws IOException {
                final FileSystemProvider fsp = path.getFileSystem().provider();
                return fsp.newInputStream(path, StandardOpenOption.READ);
            }
        }.hash(hashFunction);
        // MD5 gives 32 hex characters and SHA-1 gives 40.
        return hash.toString();
    }

}
