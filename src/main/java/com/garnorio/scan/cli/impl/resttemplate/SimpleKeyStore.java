/*
 * Turns a PEM private key file and a PEM certificate file into a one-entry PKCS12 KeyStore held in
 * memory. newInstance captures the files, alias and password and returns a KeyStore.Builder. Its
 * first successful getKeyStore call reads the certificate chain, decodes the key through readKey
 * and caches the store, and later calls return the cached store. readKey picks the key spec from
 * the PEM label, decrypting with the supplied password when the label is ENCRYPTED PRIVATE KEY. It
 * then tries the RSA, EC and DSA key factories in turn.
 */
package com.garnorio.scan.cli.impl.resttemplate;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * A key store made from a PEM private key file (PKCS#8, plain or encrypted) and a PEM certificate chain file.
 */
public final class SimpleKeyStore {
    /**
     * Group 1 is the label and group 2 the base64 body; the backreference makes the END label
     * match the BEGIN label, and the body cannot contain a dash.
     */
    private static final Pattern PEM = Pattern.compile("-----BEGIN ([A-Z ]+)-----([^-]+)-----END \\1-----");

    private SimpleKeyStore() {
    }

    public static final class Builder {
        private Builder() {
        }

        /**
         * A builder of an in-memory key store holding one key entry, named {@code alias}, protected with the
         * password of {@code protection} (which also decrypts an encrypted key).
         */
        public static KeyStore.Builder newInstance(String alias, File key, File cert,
                KeyStore.ProtectionParameter protection) {
            // given stays null for any other protection type or a null password, and readKey
            // receives given rather than password, so an encrypted key then fails; the empty array
            // fallback is used only to protect the store entry.
            char[] given = protection instanceof KeyStore.PasswordProtection
                    ? ((KeyStore.PasswordProtection) protection).getPassword() : null;
            char[] password = given != null ? given : new char[0];
            return new KeyStore.Builder() {
                private KeyStore keyStore;

                @Override
                public synchronized KeyStore getKeyStore() throws KeyStoreException {
                    // Synchronized so that concurrent first calls build the store once; a failed
                    // load leaves keyStore null, so the next call reads both files again.
                    if (keyStore == null) {
                        try {
                            KeyStore result = KeyStore.getInstance("PKCS12");
                            // Loading with nulls initialises an empty store, which setKeyEntry
                            // needs, since it throws on an uninitialised KeyStore.
                            result.load(null, null);
                            Collection<? extends Certificate> chain;
                            try (InputStream in = Files.newInputStream(cert.toPath())) {
                                chain = CertificateFactory.getInstance("X.509").generateCertificates(in);
                            }
                            result.setKeyEntry(alias, readKey(key, given), password, chain.toArray(new Certificate[0]));
                            keyStore = result;
                        } catch (IOException | GeneralSecurityException e) {
                            throw new KeyStoreException("cannot read key " + key + " and certificate " + cert, e);
                        }
                    }
                    return keyStore;
                }

                @Override
                public KeyStore.ProtectionParameter getProtectionParameter(String entryAlias) {
                    // Every alias gets the same password that the entry was stored with.
                    return new KeyStore.PasswordProtection(password);
                }
            };
        }
    }

    private static PrivateKey readKey(File file, char[] password) throws IOException, GeneralSecurityException {
        Matcher pem = PEM.matcher(new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII));
        // Only the first PEM block is read, so its label decides the format; a file whose first
        // block is a certificate ends in the unsupported format error.
        if (!pem.find()) {
            throw new KeyStoreException("no PEM data in " + file);
        }
        // The MIME decoder skips the line breaks inside the body.
        byte[] der = Base64.getMimeDecoder().decode(pem.group(2).trim());
        KeySpec spec;
        switch (pem.group(1)) {
            case "PRIVATE KEY":
                spec = new PKCS8EncodedKeySpec(der);
                break;
            case "ENCRYPTED PRIVATE KEY":
                if (password == null) {
                    throw new java.security.UnrecoverableKeyException("password required for " + file);
                }
                EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(der);
                Cipher cipher = Cipher.getInstance(info.getAlgName());
                cipher.init(Cipher.DECRYPT_MODE,
                        SecretKeyFactory.getInstance(info.getAlgName()).generateSecret(new PBEKeySpec(password)),
                        info.getAlgParameters());
                spec = info.getKeySpec(cipher);
                break;
            default:
                throw new KeyStoreException("unsupported key format " + pem.group(1) + " in " + file);
        }
        GeneralSecurityException failure = null;
        // A PKCS#8 spec does not name its algorithm, so each factory is tried in this order and
        // the first that accepts the key wins; if none does, the DSA failure is the one thrown.
        for (String algorithm : new String[] { "RSA", "EC", "DSA" }) {
            try {
                return KeyFactory.getInstance(algorithm).generatePrivate(spec);
            } catch (GeneralSecurityException e) {
                failure = e;
            }
        }
        throw failure;
    }
}
