/*
 * Produces lowercase hexadecimal MD5 digests of strings encoded as UTF-8, reusing one
 * MessageDigest per instance; a digest is 16 bytes, so each result is 32 characters.
 */
package com.garnorio.scan.fsscanner.siggen.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.annotation.concurrent.NotThreadSafe;

import org.apache.commons.codec.binary.Hex;

/**
 * For calculation of hash values
 */
@NotThreadSafe
public class HashHelper {

	private final MessageDigest md5;

	public HashHelper() {
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (final NoSuchAlgorithmException e) {
			throw new RuntimeException("MD5 security algorithm is not available in the environment", e);
		}
	}

	public String hashFormattedString(final byte[] bytes) {
		return Hex.encodeHexString(bytes);
	}

	public String getHashString(final String orig) {
		// Locking the shared digest keeps calls from interleaving, and reset starts each one from
		// an empty state.
		synchronized (md5) {
			md5.reset();
			final byte[] bytes = md5.digest(orig.getBytes(StandardCharsets.UTF_8));

			return hashFormattedString(bytes);
		}
	}

}
