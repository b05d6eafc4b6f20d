/*
 * Computes file content digests as hex strings: plain MD5 or SHA-1 over the raw bytes, and SHA-1
 * over the content with every whitespace character removed. The String overloads resolve names on
 * the default file system, return null for null, and otherwise pass on to the Path overloads. The
 * whitespace-free hash first decodes the file line by line with the given charset. If anything
 * throws, it falls back to a stream that drops whitespace bytes one byte at a time.
 */
package com.garnorio.scan.fsscanner.util;

import com.google.common.hash.HashCode;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;
import com.google.common.io.ByteStreams;
import com.google.common.io.InputSupplier;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.spi.FileSystemProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class HashUtil {
    private static final Logger logger = LoggerFactory.getLogger(HashUtil.class);

    private HashUtil() {
    };

    public static String md5(final String fullFileName) throws IOException {
        if (fullFileName == null) {
            return null;
        }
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

    public static String sha1WhiteSpaceRemoved(final String fullFileName, final Charset cs) throws IOException {
        if (fullFileName == null) {
            return null;
        }
        final Path path = FileSystems.getDefault().getPath(fullFileName);
        return sha1WhiteSpaceRemoved(path, cs);
    }

    public static String md5(final Path path) throws IOException {
        return hash(path, Hashing.md5());
    }

    public static String sha1(final Path path) throws IOException {
        return hash(path, Hashing.sha1());
    }

    public static String sha1WhiteSpaceRemoved(final Path path, final Charset cs) throws IOException {
        return hashWhiteSpaceRemoved(path, Hashing.sha1(), cs);
    }

    private static String hash(final Path path, final HashFunction hashFunction) throws IOException {
        if (path == null) {
            return null;
        }
        // The supplier opens the stream through the path's own file-system provider, so paths
        // inside non-default file systems can be hashed too.
        final HashCode hash = ByteStreams.hash(new InputSupplier<InputStream>() {
            @Override
            public InputStream getInput() throws IOException {
                final FileSystemProvider fsp = path.getFileSystem().provider();
                return fsp.newInputStream(path, StandardOpenOption.READ);
            }
        }, hashFunction);
        // HashCode.toString renders the digest as lowercase hex.
        return hash.toString();
    }

    /**
     * Hashes the file's bytes with whitespace removed, reading them one at a
     * time through WhiteSpaceFilteredInputStream.
     */
    private static String hashWhiteSpaceRemovedSlow(final Path path, final HashFunction hashFunction) throws IOException {
        if (path == null) {
            return null;
        }
        // Works on raw bytes rather than decoded text, so each byte is tested as a character code
        // and multi-byte characters are never decoded. Because it needs no charset, it can serve
        // as the fallback.
        final HashCode hash = ByteStreams.hash(new InputSupplier<InputStream>() {
            @Override
            public InputStream getInput() throws IOException {

                final FileSystemProvider fsp = path.getFileSystem().provider();
                return new WhiteSpaceFilteredInputStream(fsp.newInputStream(path, StandardOpenOption.READ));
            }
        }, hashFunction);
        return hash.toString();
    }

    public static String hashWhiteSpaceRemoved(final Path path, final HashFunction hashFunction, final Charset cs) throws IOException {
        try {
            if (path == null) {
                return null;
            }
            final StringBuilder strToHashBlder = new StringBuilder();
            // readAllLines drops line terminators, which are whitespace anyway. Bytes that are
            // invalid in the charset make it throw, which lands in the catch below.
            for (final String line : Files.readAllLines(path, cs)) {
                removeWhiteSpace(strToHashBlder, line);
            }
            // The stripped text is re-encoded as UTF-8 before hashing, so the result depends on
            // the decoded characters rather than on the file's own encoding.
            return hashFunction.hashString(strToHashBlder, Charset.forName("UTF-8")).toString();
        } catch (final Exception e) {
            // Lets add some debugging information, and handle the exception by
            // doing it the slow way.
            final ByteOrderMarkUtil.BOM thisBom = ByteOrderMarkUtil.getBom(path);
            // The byte order mark is looked up only for this log message; it does not change how
            // the slow path hashes.
            logger.warn("The file: {} uses: {} and caused the exception: {} - {} doing it the slow way.", path, thisBom, e.getMessage(), e.getCause());
            return hashWhiteSpaceRemovedSlow(path, hashFunction);
        }
    }

    /**
     * Appends every non-whitespace character of the line, e.g. " a b\tc " adds "abc".
     */
    public static void removeWhiteSpace(final StringBuilder strToHashBlder, final String line) {
        for (int i = 0; i < line.length(); i++) {
            if (!Character.isWhitespace(line.charAt(i))) {
                strToHashBlder.append(line.charAt(i));
            }
        }
    }

}
