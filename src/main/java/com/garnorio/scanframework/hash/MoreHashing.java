package com.garnorio.scanframework.hash;

import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;

/**
 * Hash functions beyond those of {@link Hashing}.
 */
public final class MoreHashing {
    private static final HashFunction SHA1_ASCII_PRINTABLE = new AsciiPrintableHashFunction(Hashing.sha1());

    private MoreHashing() {
    }

    /**
     * SHA-1 of the printable ASCII bytes (0x21 to 0x7e) of the input only.
     */
    public static HashFunction sha1AsciiPrintable() {
        return SHA1_ASCII_PRINTABLE;
    }
}
