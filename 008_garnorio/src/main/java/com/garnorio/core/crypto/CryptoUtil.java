/*
 * Static helpers for Triple DES (DESede) encryption to URL-safe Base64 text, and for SHA-1 and MD5
 * digests. Encryption turns clear text into UTF-8 bytes, runs them through the cipher in
 * ENCRYPT_MODE and Base64-encodes the result. Decryption does the same steps in reverse. Errors
 * inside the cipher come back as IllegalStateException, while failed Spring Assert checks throw
 * IllegalArgumentException. encodeDes and decodeDes use the class's built-in key, and the other
 * methods take the key or algorithm as a parameter.
 */
package com.garnorio.core.crypto;

import com.google.common.base.Charsets;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.springframework.util.Assert;

public final class CryptoUtil {

    /**
     * Algorithm names passed to MessageDigest.getInstance.
     */
    private static final String SHA1 = "SHA-1";

    private static final String MD5 = "MD5";

    /**
     * Built-in key for encodeDes and decodeDes; DESedeKeySpec needs at least 24 bytes of its UTF-8
     * form and uses only the first 24.
     */
    private static final String DES_KEY="PLACEHOLDER_DES_KEY_AT_LEAST_24_CHARS";

    private CryptoUtil() {
    }

    /**
     * ECB mode has no IV, so the same clear text always gives the same Base64 text under this key.
     */
    public static String encodeDes(String clearText) {
        String enc = encryptDes(DES_KEY, clearText);
        return enc;
    }

    public static String decodeDes(String hash) {
        String clearText = decryptDes(DES_KEY, hash);
        return clearText;
    }

    /**
     * Only checks that the key has text, so a key under 24 bytes fails inside DESedeKeySpec and
     * comes back as IllegalStateException; a wrong key or damaged input usually fails the padding
     * check the same way.
     */
    public static String decryptDes(String key, String hash) throws IllegalStateException {
        Assert.hasText(key, "A key is required to attempt decryption");
        byte[] cipherText = cipher(key, decodeBase64(hash), Cipher.DECRYPT_MODE);
        return byteArrayToString(cipherText);
    }

    private static String encryptDes(String key, String clearText) throws IllegalStateException {
        // Counts characters, not bytes, but each character is at least one UTF-8 byte, so 24
        // characters give DESedeKeySpec enough bytes.
        isValidKey(key);
        byte[] cipherText = cipher(key, stringToByteArray(clearText), Cipher.ENCRYPT_MODE);
        return encodeBase64(cipherText);
    }

    private static void isValidKey(String key) {
        Assert.hasText(key, "A key to perform the encryption is required");
        Assert.isTrue(key.length() >= 24, "Key must be at least 24 characters long");
    }

    private static String byteArrayToString(byte[] byteArray) {
        Assert.notNull(byteArray, "ByteArray required");
        // Rejects an empty decryption result.
        Assert.isTrue(byteArray.length > 0, "ByteArray cannot be empty");
        return new String(byteArray, Charsets.UTF_8);
    }

    private static byte[] stringToByteArray(String input) {
        // hasLength accepts whitespace-only input, unlike hasText.
        Assert.hasLength(input, "Input required");
        return input.getBytes(Charsets.UTF_8);
    }

    /**
     * Builds a fresh key and Cipher on each call, so calls share no state; PKCS5 padding rounds up
     * to 8-byte blocks, so 5 input bytes encrypt to 8 and 8 bytes encrypt to 16.
     */
    private static byte[] cipher(String key, byte[] passedBytes, int cipherMode) throws IllegalStateException {
        try {
            KeySpec keySpec = new DESedeKeySpec(stringToByteArray(key));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DESede");
            Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
            SecretKey secretKey = keyFactory.generateSecret(keySpec);
            cipher.init(cipherMode, secretKey);
            return cipher.doFinal(passedBytes);
        } catch (Exception e) {
            // The cause's message may be null; the original exception stays attached as the cause.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }



    // message digests

    public static byte[] digestSha1(String hash) {
        // Returns the raw 20-byte SHA-1 digest.
        return digestMessageDigest(SHA1, hash);
    }

    /**
     * 20 digest bytes encode to 27 unpadded URL-safe characters; MD5's 16 bytes give 22.
     */
    public static String encodeSha1(String hash) {
        return encodeMessageDigest(SHA1, hash);
    }

    public static byte[] digestMd5(String hash) {
        return digestMessageDigest(MD5, hash);
    }

    public static String encodeMd5(String hash) {
        return encodeMessageDigest(MD5, hash);
    }

    /**
     * Digests the UTF-8 bytes of the given string with the named algorithm.
     */
    public static byte[] digestMessageDigest(String algorithm, String hash) {
        Assert.notNull(algorithm, "algorithm can not be null");
        Assert.notNull(hash, "hash can not be null");
        MessageDigest md;
        try {
            md = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(algorithm + " not supported!", e);
        }
        // An empty string is allowed and yields the digest of zero bytes.
        byte[] bytes = md.digest(hash.getBytes(Charsets.UTF_8));
        return bytes;
    }

    public static String encodeMessageDigest(String algorithm, String hash) {
        Assert.notNull(algorithm, "algorithm can not be null");
        Assert.notNull(hash, "hash can not be null");
        byte[] bytes = digestMessageDigest(algorithm, hash);
        return encodeBase64(bytes);
    }


    /**
     * Wrapper around apache common code utils.
     */
    private static String encodeBase64(final byte[] bytes) {
        // Line length 0 turns off line breaks, and URL-safe mode uses '-' and '_' and writes no
        // '=' padding.
        final Base64 encoder = new Base64(0, null, true);
        return encoder.encodeToString(bytes).trim();
    }


    private static byte[] decodeBase64(final String base) {
        final Base64 encoder = new Base64(0, null, true);
        // The decoder accepts both the standard and the URL-safe alphabet.
        return encoder.decode(base);
    }

}
