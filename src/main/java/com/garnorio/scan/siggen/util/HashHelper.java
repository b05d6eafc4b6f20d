/*
 * Turns strings into lowercase hex digests, either MD5 through one reusable MessageDigest or
 * 128-bit Murmur3 through Guava. Both work over UTF-8 bytes and both are rendered by
 * hashFormattedString.
 */
package com.garnorio.scan.siggen.util;

import com.garnorio.core.exception.BlackDuckServerException;
import com.google.common.hash.Hashing;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.annotation.concurrent.NotThreadSafe;

import org.apache.commons.codec.binary.Hex;

@NotThreadSafe
public class HashHelper {
    private final MessageDigest md5;

    public HashHelper() {
        try {
            // The digest is created once per instance and reused, which is why getHashString
            // resets it before each use.
            md5 = MessageDigest.getInstance("MD5"); //$NON-NLS-1$
        } catch (NoSuchAlgorithmException e) {
            // TODO: figure out what to throw here
            throw new BlackDuckServerException("TODO", e);
        }
    }

    public String hashFormattedString(byte[] bytes) {
        return Hex.encodeHexString(bytes);
    }

    public String getNewHashString(String orig) {
        // Murmur3 needs no shared state, so this path takes no lock; its 16 bytes become a
        // 32-character hex string.
        byte[] bytes = Hashing.murmur3_128().hashString(orig, StandardCharsets.UTF_8).asBytes();

        return hashFormattedString(bytes);
    }

    public String getHashString(String orig) {
        // Locking on the digest keeps reset and digest from interleaving when the same instance is
        // called from several threads.
        synchronized (md5) {
            md5.reset();
            try {
                // Explicit charset so the hash does not depend on the platform default
                byte[] bytes = md5.digest(orig.getBytes("UTF8")); //$NON-NLS-1$
                return hashFormattedString(bytes);
            } catch (UnsupportedEncodingException e) {
                // Convert to a runtime exception
                throw new BlackDuckServerException(e);
            }
        }
    }
}
