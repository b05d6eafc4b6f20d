/*
 * Every read starts at the cursor in position, and ensure pulls only as much of the stream into
 * buffer as that read needs, so a later seek back to an earlier offset reads nothing more from the
 * stream. Byte order is little-endian until bigEndian() is called, and nothing switches it back,
 * so it must be called before any uint meant to be big-endian.
 */
package com.garnorio.scan.fsscanner.scan.android;

import com.google.common.io.ByteStreams;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;
import java.util.Arrays;

/**
 * Reads the values of a DEX file: little-endian unless switched to big-endian, with absolute positioning. Bytes
 * are read from the stream only as far as needed and kept, so earlier positions can be read again.
 */
final class DexReader implements AutoCloseable {
    private final InputStream in;
    private byte[] buffer = new byte[256];
    private int filled;
    private int position;
    private boolean bigEndian;

    DexReader(InputStream in) {
        this.in = in;
    }

    /** Makes the bytes up to {@code end} available, or throws EOFException. */
    private void ensure(long end) throws IOException {
        if (end > Integer.MAX_VALUE) {
            throw new EOFException();
        }
        while (filled < end) {
            if (filled == buffer.length) {
                // Grows to at least end and at least double the old size, capped below the array
                // limit; a 256-byte buffer asked for end 300 becomes 512.
                buffer = Arrays.copyOf(buffer, (int) Math.min(Integer.MAX_VALUE - 8, Math.max(end, 2L * buffer.length)));
            }
            int n = ByteStreams.read(in, buffer, filled, buffer.length - filled);
            // ByteStreams.read returns fewer bytes only at end of stream, so 0 means the stream
            // ended before end.
            if (n == 0) {
                throw new EOFException();
            }
            filled += n;
        }
    }

    /** The next {@code count} bytes. */
    byte[] ubyte(int count) throws IOException {
        // Adding as long keeps a position near Integer.MAX_VALUE from wrapping negative before
        // ensure rejects it.
        ensure((long) position + count);
        byte[] result = Arrays.copyOfRange(buffer, position, position + count);
        position += count;
        return result;
    }

    void skip(int count) throws IOException {
        position(position + count);
    }

    int uint() throws IOException {
        byte[] b = ubyte(4);
        return bigEndian
                ? (b[0] & 0xff) << 24 | (b[1] & 0xff) << 16 | (b[2] & 0xff) << 8 | (b[3] & 0xff)
                : (b[3] & 0xff) << 24 | (b[2] & 0xff) << 16 | (b[1] & 0xff) << 8 | (b[0] & 0xff);
    }

    void bigEndian() {
        bigEndian = true;
    }

    void position(int newPosition) throws IOException {
        if (newPosition < 0) {
            throw new EOFException();
        }
        // Filling happens first, so a seek past the data throws and leaves position unchanged.
        ensure(newPosition);
        position = newPosition;
    }

    /** An unsigned LEB128 value. */
    int uleb128() throws IOException {
        int result = 0;
        // At most five bytes are read, and bits shifted past 32 are dropped. Bytes E5 8E 26 give
        // 0x65 + (0x0E << 7) + (0x26 << 14) = 624485.
        for (int shift = 0; shift < 35; shift += 7) {
            int b = ubyte(1)[0] & 0xff;
            result |= (b & 0x7f) << shift;
            if ((b & 0x80) == 0) {
                break;
            }
        }
        return result;
    }

    /** A NUL-terminated modified UTF-8 string. */
    String mutf8() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (byte b = ubyte(1)[0]; b != 0; b = ubyte(1)[0]) {
            bytes.write(b);
        }
        byte[] raw = bytes.toByteArray();
        StringBuilder result = new StringBuilder(raw.length);
        for (int i = 0; i < raw.length; i++) {
            int a = raw[i] & 0xff;
            if (a < 0x80) {
                result.append((char) a);
            } else if ((a & 0xe0) == 0xc0 && i + 1 < raw.length) {
                result.append((char) (((a & 0x1f) << 6) | (raw[++i] & 0x3f)));
            } else if ((a & 0xf0) == 0xe0 && i + 2 < raw.length) {
                result.append((char) (((a & 0x0f) << 12) | ((raw[++i] & 0x3f) << 6) | (raw[++i] & 0x3f)));
            } else {
                // Covers four-byte lead bytes, stray continuation bytes and sequences cut short by
                // the terminator.
                throw new UTFDataFormatException("bad modified UTF-8 byte " + a);
            }
        }
        return result.toString();
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
