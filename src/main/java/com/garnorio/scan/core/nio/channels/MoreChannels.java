/*
 * Static helpers for NIO byte channels: a seekable channel that is always empty, a seekable
 * channel view over a ByteBuffer, and routines that read an exact byte count, read one unsigned
 * byte, or skip ahead. The two channel types keep all their state in one field and report use
 * after close with ClosedChannelException. The helpers work on any channel and use only read, size
 * and position.
 */
package com.garnorio.scan.core.nio.channels;

import com.google.common.primitives.Ints;
import com.google.common.primitives.UnsignedBytes;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SeekableByteChannel;

public final class MoreChannels {
    /**
     * Seekable channel with no content: reads report end of stream, writes take zero bytes, and
     * position and size stay 0. Closing can be repeated, and afterwards every operation but isOpen
     * and close throws ClosedChannelException.
     */
    private static final class EmptyByteChannel implements SeekableByteChannel {
        private boolean closed;

        @Override
        public boolean isOpen() {
            return !closed;
        }

        @Override
        public void close() {
            closed = true;
        }

        @Override
        public int read(final ByteBuffer dst) throws IOException {
            checkClosed();
            return -1;
        }

        @Override
        public int write(final ByteBuffer src) throws IOException {
            checkClosed();
            return 0;
        }

        @Override
        public long position() throws IOException {
            checkClosed();
            return 0;
        }

        @Override
        public SeekableByteChannel position(final long newPosition) throws IOException {
            checkClosed();
            return this;
        }

        @Override
        public long size() throws IOException {
            checkClosed();
            return 0;
        }

        @Override
        public SeekableByteChannel truncate(final long size) throws IOException {
            checkClosed();
            return this;
        }

        private void checkClosed() throws ClosedChannelException {
            if (this.closed) {
                throw new ClosedChannelException();
            }
        }
    }

    /**
     * Reads and writes go straight through the given buffer, so its position is the channel
     * position and its limit is the channel size. Closing drops the reference, and a null buffer
     * is the closed flag.
     */
    private static final class ByteBufferChannel implements SeekableByteChannel {
        private ByteBuffer buffer;

        private ByteBufferChannel(final ByteBuffer buffer) {
            this.buffer = buffer;
        }

        @Override
        public boolean isOpen() {
            return this.buffer != null;
        }

        @Override
        public void close() throws IOException {
            this.buffer = null;
        }

        /**
         * Copies only as much as fits before the limit, so a full buffer yields 0 rather than an
         * error; e.g. 3 bytes of room and src holding 5 moves 3 and leaves 2 in src.
         */
        @Override
        public int write(final ByteBuffer src) throws IOException {
            checkClosed();
            final byte[] copy = new byte[Ints.min(this.buffer.remaining(), src.remaining())];
            src.get(copy);
            this.buffer.put(copy);
            return copy.length;
        }

        /**
         * Returns -1 only when nothing is left before the limit; a dst with no room gets 0.
         */
        @Override
        public int read(final ByteBuffer dst) throws IOException {
            checkClosed();
            if (this.buffer.hasRemaining()) {
                final byte[] copy = new byte[Ints.min(this.buffer.remaining(), dst.remaining())];
                this.buffer.get(copy);
                dst.put(copy);
                return copy.length;
            } else {
                return -1;
            }
        }

        /**
         * Sets the limit to size, saturated to int, then pulls the position back if it now lies
         * past the limit; Buffer.limit throws IllegalArgumentException for a negative size or one
         * above capacity.
         */
        @Override
        public SeekableByteChannel truncate(final long size) throws IOException {
            checkClosed();
            this.buffer.limit(Ints.saturatedCast(size));
            this.buffer.position(Ints.min(this.buffer.limit(), this.buffer.position()));
            return this;
        }

        @Override
        public long size() throws IOException {
            checkClosed();
            return this.buffer.limit();
        }

        /**
         * Clamps to the limit, e.g. limit 8 and newPosition 20 gives position 8; a negative value
         * makes Buffer.position throw IllegalArgumentException.
         */
        @Override
        public SeekableByteChannel position(final long newPosition) throws IOException {
            checkClosed();
            this.buffer.position(Ints.min(Ints.saturatedCast(newPosition), this.buffer.limit()));
            return this;
        }

        @Override
        public long position() throws IOException {
            checkClosed();
            return this.buffer.position();
        }

        private void checkClosed() throws ClosedChannelException {
            if (this.buffer == null) {
                throw new ClosedChannelException();
            }
        }
    }

    private MoreChannels() {
    }

    public static SeekableByteChannel emptyByteChannel() {
        return new EmptyByteChannel();
    }

    public static void readFully(final ReadableByteChannel channel, final byte[] bytes) throws IOException {
        readFully(channel, bytes, 0, bytes.length);
    }

    /**
     * Fills bytes[offset, offset + length) or throws EOFException if the channel ends first,
     * leaving the bytes already read in the array. ByteBuffer.wrap throws
     * IndexOutOfBoundsException for a bad range, and a read that returns 0 just repeats the loop.
     */
    public static void readFully(final ReadableByteChannel channel, final byte[] bytes, final int offset, final int length)
            throws IOException {
        final ByteBuffer buffer = ByteBuffer.wrap(bytes, offset, length);
        int read = 0;
        do {
            final int count = channel.read(buffer);
            if (count < 0) {
                throw new EOFException();
            } else {
                read += count;
            }
        } while (read < length);
    }

    /**
     * Moves forward at most n bytes without passing the end and returns the distance moved; n of
     * zero or less does nothing. E.g. size 10, position 7, n 5: 12 is clamped to 10 and 3 is
     * returned.
     */
    public static long skipBytes(final SeekableByteChannel channel, final long n) throws IOException {
        if (n <= 0) {
            return 0;
        }
        final long size = channel.size();
        final long position = channel.position();
        long newPosition = position + n;
        if (newPosition > size) {
            newPosition = size;
        }
        channel.position(newPosition);
        return newPosition - position;
    }

    /**
     * Gives the byte as 0 to 255, so a 0xFF byte (255) never looks like the -1 end marker.
     */
    public static int read(final ReadableByteChannel channel) throws IOException {
        final byte[] bytes = new byte[1];
        final ByteBuffer buffer = ByteBuffer.wrap(bytes);
        int count;
        // Retry while the channel makes no progress and the byte is still missing
        do {
            count = channel.read(buffer);
        } while (count == 0 && buffer.hasRemaining());
        if (count < 0) {
            return -1;
        } else {
            return UnsignedBytes.toInt(bytes[0]);
        }
    }

    public static SeekableByteChannel asChannel(final ByteBuffer buffer) {
        return new ByteBufferChannel(buffer);
    }
}
