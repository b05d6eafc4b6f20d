/*
 * Computes MD5 or SHA-1 digests of a file's contents as hex strings, either over the raw bytes or
 * over a stream passed through WhiteSpaceFilteredInputStream. String overloads turn the name into
 * a Path on the default file system and hand it to the Path overloads, which pick the hash
 * function and delegate to one of two private helpers. A null name or path returns null instead of
 * throwing.
 */
package com.garnorio.scan.fsscanner.util;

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
        // A relative name resolves against the process working directory.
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

    public static String sha1WhiteSpaceRemoved(final String fullFileName) throws IOException {
        if (fullFileName == null) {
            return null;
        }
        final Path path = FileSystems.getDefault().getPath(fullFileName);
        return sha1WhiteSpaceRemoved(path);
    }

    public static String md5(final Path path) throws IOException {
        return hash(path, Hashing.md5());
    }

    public static String sha1(final Path path) throws IOException {
        return hash(path, Hashing.sha1());
    }

    public static String sha1WhiteSpaceRemoved(final Path path) throws IOException {
        return hashWhiteSpaceRemoved(path, Hashing.sha1());
    }

    private static String hash(final Path path, final HashFunction hashFunction) throws IOException {
        if (path == null) {
            return null;
        }
        // ByteSource.hash opens the stream, feeds every byte to the function and closes the
        // stream, so no file handle outlives the call; HashCode.toString yields lowercase hex.
        final HashCode hash = new ByteSource() {

            @Override
            public InputStream openStream() throws IOException {
            	// Asking the path's own provider lets paths from any file system, not just the
            	// default one, be read.
            	FileSystemProvider fsp = path.getFileSystem().provider();
            	return fsp.newInputStream(path, StandardOpenOption.READ);
            }
        }.hash(hashFunction);
        return hash.toString();
    }

    private static String hashWhiteSpaceRemoved(final Path path, final HashFunction hashFunction) throws IOException {
        if (path == null) {
            return null;
        }
        final HashCode hash = new ByteSource() {

            @Override
            public InputStream openStream() throws IOException {
        		FileSystemProvider fsp = path.getFileSystem().provider();
        		// The digest covers only the bytes the filter lets through, so it can differ from
        		// the plain SHA-1 of the same file.
        		return new WhiteSpaceFilteredInputStream(fsp.newInputStream(path, StandardOpenOption.READ));
            }
        }.hash(hashFunction);
        return hash.toString();
    }

}
