/*
 * Wraps a stream and hides every byte whose value Character.isWhitespace accepts, so reads see
 * only the other bytes; the remaining operations pass straight to the source.
 */
package com.garnorio.scan.fsscanner.util;

import java.io.IOException;
import java.io.InputStream;

public class WhiteSpaceFilteredInputStream extends InputStream {

    private final InputStream source;

    public WhiteSpaceFilteredInputStream(final InputStream source) {
        this.source = source;
    }

    @Override
    public int read() throws IOException {
        // Skips runs of whitespace bytes: source bytes "a", space, tab, "b" come out as "a" then
        // "b". It returns -1 as soon as the source ends, even in the middle of a run.
        int readValue = source.read();
        if (readValue == -1) {
            return readValue;
        }
        while (isWhiteSpace(readValue)) {
            readValue = source.read();
            if (readValue == -1) {
                return readValue;
            }
        }
        return readValue;
    }

    @Override
    public int available() throws IOException {
        return source.available();
    }

    @Override
    public void close() throws IOException {
        source.close();
    }

    @Override
    public void mark(final int readlimit) {
        synchronized (this) {
            source.mark(readlimit);
        }
    }

    @Override
    public void reset() throws IOException {
        synchronized (this) {
            source.reset();
        }
    }

    @Override
    public boolean markSupported() {
        return source.markSupported();
    }

    private boolean isWhiteSpace(final int readValue) {
        return Character.isWhitespace(readValue);
    }

}
