package com.garnorio.core.crypto;

import com.google.common.base.Charsets;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.springframework.util.Assert;

/**
 * Utility class for fundamental encoding functions.
 *
 */
public final class CryptoUtil {

    /**
     * Key algorithm for DES-EDE.
     */
    public static final String DES_EDE = "DESede";

    /**
     * Key algorithm for DES.
     */
    public static final String DES = "DES";

    private static final String SHA1 = "SHA-1";

    private static final String MD5 = "MD5";

    private static final String DES_KEY = "PLACEHOLDER_DES_KEY_0123456789";

    private static final String DES_EDE_TRANSFORMATION = DES_EDE +
            "/ECB/PKCS5Padding";

    private static final String DES_TRANSFORMATION = DES;

    private CryptoUtil() {
    }

    /**
     * Encodes the specified string using the value supplied DES based key. The String will be encoded using the supplied
     * algorithm.
     */
    public static String encodeDes(String desKey, String algorithm, String clearText) {
        String enc = encryptDes(desKey, algorithm, clearText);
        return enc;
    }

    /**
     * Encodes the specified string using a hard coded DES based key. The String will be encoded using
     * the DES-EDE algorithm.
     */
    public static String encodeDes(String clearText) {
        return encodeDes(DES_KEY, DES_EDE, clearText);
    }

    /**
     * Decodes the specified DES encoded string using the value supplied DES based key. The String will be decoded using
     * the supplied algorithm.
     */
    public static String decodeDes(String desKey, String algorithm, String hash) {
        String clearText = decryptDes(desKey, algorithm, hash);
        return clearText;
    }

    /**
     * Decodes the specified DES encoded string using a hard coded DES based key. The String will be decoded using the
     * DES-EDE algorithm.
     */
    public static String decodeDes(String hash) {
        String clearText = decodeDes(DES_KEY, DES_EDE, hash);
        return clearText;
    }

    /**
     * Decrypts the specified DES string using the supplied key and the given algorithm.
     */
    public static String decryptDes(String key, String algorithm, String hash) throws IllegalStateException {
        Assert.hasText(key, "A key is required to attempt decryption");
        byte[] cipherText = cipher(key, algorithm, decodeBase64(hash), Cipher.DECRYPT_MODE);
        return byteArrayToString(cipherText);
    }

    /**
     * Decrypts a specified DES string using the supplied key.
     */
    public static String decryptDes(String key, String hash) throws IllegalStateException {
        return decryptDes(key, DES_EDE, hash);
    }

    /**
     * Encrypts a string that uses a DES based key
     */
    private static String encryptDes(String key, String algorithm, String clearText) throws IllegalStateException {
        isValidKey(key);
        byte[] cipherText = cipher(key, algorithm, stringToByteArray(clearText), Cipher.ENCRYPT_MODE);
        return encodeBase64(cipherText);
    }

    private static void isValidKey(String key) {
        Assert.hasText(key, "A key to perform the encryption is required");
        Assert.isTrue(key.length() >= 24, "Key must be at least 24 characters long");
    }

    private static String byteArrayToString(byte[] byteArray) {
        Assert.notNull(byteArray, "ByteArray required");
        Assert.isTrue(byteArray.length > 0, "ByteArray cannot be empty");
        return new String(byteArray, Charsets.UTF_8);
    }

    private static byte[] stringToByteArray(String input) {
        Assert.hasLength(input, "Input required");
        return input.getBytes(Charsets.UTF_8);
    }

    private static byte[] cipher(String key, String secretKeyFactoryAlgorithm, byte[] passedBytes, int cipherMode)
            throws IllegalStateException {
        try {
            KeySpec keySpec = null;
            String cipherTransformation = null;
            if (DES_EDE.equals(secretKeyFactoryAlgorithm)) {
                keySpec = new DESedeKeySpec(stringToByteArray(key));
                cipherTransformation = DES_EDE_TRANSFORMATION;
            } else {
                keySpec = new DESKeySpec(stringToByteArray(key));
                cipherTransformation = DES_TRANSFORMATION;
            }

            SecretKeyFactory keyFactory = SecretKeyFactory
                    .getInstance(secretKeyFactoryAlgorithm);
            Cipher cipher = Cipher.getInstance(cipherTransformation);
            SecretKey secretKey = keyFactory.generateSecret(keySpec);
            cipher.init(cipherMode, secretKey);

            if (passedBytes != null && StringUtils.isNotBlank(new String(passedBytes, StandardCharsets.UTF_8))) {
                return cipher.doFinal(passedBytes);
            }
            return new byte[0];
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Get the SHA-1 digest of the specified string.
     */
    public static byte[] digestSha1(String hash) {
        return digestMessageDigest(SHA1, hash);
    }

    /**
     * Get Base64 encoded SHA-1 digest of the specified string.
     */
    public static String encodeSha1(String hash) {
        return encodeMessageDigest(SHA1, hash);
    }

    /**
     * Get the MD5 digest of the specified string.
     */
    public static byte[] digestMd5(String hash) {
        return digestMessageDigest(MD5, hash);
    }

    /**
     * Get Base64 encoded MD5 digest of the specified string.
     */
    public static String encodeMd5(String hash) {
        return encodeMessageDigest(MD5, hash);
    }

    /**
     * Get computed digest using the supplied algorithm on the passed hash.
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
        byte[] bytes = md.digest(hash.getBytes(Charsets.UTF_8));

        return bytes;
    }

    /**
     * Get computed digest using an algorithm on passed hash and returns as Base64 encoded string. Supported algorithms
     * can be viewed by inspecting the Java docs.
     */
    public static String encodeMessageDigest(String algorithm, String hash) {
        Assert.notNull(algorithm, "algorithm can not be null");
        Assert.notNull(hash, "hash can not be null");
        byte[] bytes = digestMessageDigest(algorithm, hash);
        return encodeBase64(bytes);
    }

    /**
     * Encodes the bytes to a single URL-safe Base64 string without any line breaks.
     */
    private static String encodeBase64(byte[] bytes) {
        Base64 encoder = new Base64(0, null, true);
        return encoder.encodeToString(bytes).trim();
    }

    /**
     * Decodes the String to bytes using Base64 encoding dropping any and all lines breaks.
     */
    private static byte[] decodeBase64(String base) {
        Base64 encoder = new Base64(0, null, true);
        return encoder.decode(base);
    }
}
