/*
 * Wraps a Guava hash function so that its hashers pass only bytes from 0x21 to 0x7e on to a hasher
 * of the wrapped function, dropping all other bytes and every boolean. The digest and bit count
 * both come from the wrapped function. newHasher pairs a fresh inner hasher with the filter. For
 * byte arrays, the filter splits the range at each skipped byte and forwards the printable runs
 * between them.
 */
package com.garnorio.scanframework.hash;

import com.google.common.base.Preconditions;
import com.google.common.hash.HashCode;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hasher;

/**
 * {@code HashFunction} that only hashes printable ASCII bytes (0x21 to 0x7e); all other bytes, including whitespace,
 * and booleans are ignored.
 */
public final class AsciiPrintableHashFunction extends AbstractHashFunction {

    private static final class AsciiPrintableHasher extends AbstractHasher {

        private final Hasher hasher;

        /**
         * @param hasher underlying hasher
         */
        private AsciiPrintableHasher(final Hasher hasher) {
            this.hasher = Preconditions.checkNotNull(hasher);
        }

        private static boolean skip(final byte b) {
            // Java bytes are signed, so bytes 0x80 to 0xff are negative and fall under the lower
            // bound here.
            return b < 0x21 || b > 0x7e;
        }

        private static int indexIn(final byte[] b, final int off, final int len) {
            for (int i = off; i < off + len; i++) {
                if (skip(b[i])) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public Hasher putBytes(final byte[] bytes, final int off, final int len) {
            int off1 = off;
            int len1 = len;
            // Gives the absolute index of the first byte to skip in [off, off+len), or -1 if there
            // is none.
            int pos = indexIn(bytes, off1, len1);
            if (pos == -1) {
                this.hasher.putBytes(bytes, off1, len1);
            } else {
                // Example: "ab cd" with off 0 and len 5 gives pos 2. It forwards "ab", then len1
                // becomes 5-2-1=2 and off1 becomes 3, where no byte is skipped.
                while (pos >= 0) {
                    // Adjacent skipped bytes make this a zero-length put.
                    this.hasher.putBytes(bytes, off1, pos - off1);
                    len1 = len1 - (pos - off1) - 1;
                    off1 = pos + 1;
                    pos = indexIn(bytes, off1, len1);
                }
                // Forwards the tail after the last skipped byte, "cd" in that example. The check
                // stops an empty put when the range ends on a skipped byte.
                if (len1 > 0) {
                    this.hasher.putBytes(bytes, off1, len1);
                }
            }
            return this;
        }

        @Override
        public Hasher putByte(final byte b) {
            if (!skip(b)) {
                this.hasher.putByte(b);
            }
            return this;
        }

        @Override
        public Hasher putBoolean(final boolean b) {
            return this;
        }

        @Override
        public HashCode hash() {
            return this.hasher.hash();
        }
    }

    private final HashFunction hashFunction;

    /**
     * @param hashFunction underlying hash function
     */
    AsciiPrintableHashFunction(final HashFunction hashFunction) {
        this.hashFunction = Preconditions.checkNotNull(hashFunction);
    }

    @Override
    public Hasher newHasher() {
        return new AsciiPrintableHasher(this.hashFunction.newHasher());
    }

    @Override
    public int bits() {
        return this.hashFunction.bits();
    }

}
