package com.garnorio.core.tool.util;

import com.google.common.base.StandardSystemProperty;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.Objects;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.security.auth.DestroyFailedException;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.conn.util.PublicSuffixMatcherLoader;
import org.slf4j.LoggerFactory;

/**
 * A {@link HostnameVerifier} that uses a {@link CallbackHandler} to allow untrusted hosts to be trusted by the user.
 *
 */
public final class InteractiveHostnameVerifier implements HostnameVerifier {
    private final HostnameVerifier hostnameVerifier;
    private final CallbackHandler handler;

    /**
     * A keystore of certificates the user chose to always trust, stored under each hostname as its
     * alias.
     */
    private static class VerifiedHostnameDatabase implements AutoCloseable {
        private final KeyStore keyStore;
        private final Path path;
        private final KeyStore.PasswordProtection protection;

        public VerifiedHostnameDatabase(Path path, KeyStore.PasswordProtection protection) throws KeyStoreException {
            this.path = Objects.requireNonNull(path);
            this.protection = Objects.requireNonNull(protection);
            this.keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        }

        /**
         * The file lives under java.home, so storing needs write access there. A failed store is
         * only logged.
         */
        public VerifiedHostnameDatabase() throws KeyStoreException {
            this(
                    Paths.get(StandardSystemProperty.JAVA_HOME.value(), "lib", "security", "unverifiedhosts"),
                    new KeyStore.PasswordProtection("changeit".toCharArray()));
        }

        public boolean isTrusted(String hostname, SSLSession session) {
            try {
                // Only the leaf certificate is compared. A replaced certificate no longer matches
                // and causes a new prompt; a missing alias yields null and false.
                return session.getPeerCertificates()[0].equals(keyStore.getCertificate(hostname));
            } catch (SSLPeerUnverifiedException | KeyStoreException e) {
                return false;
            }
        }

        public void trust(String hostname, SSLSession session) {
            try {
                // This overwrites any earlier entry for the same hostname.
                keyStore.setCertificateEntry(hostname, session.getPeerCertificates()[0]);
            } catch (SSLPeerUnverifiedException | KeyStoreException e) {
                /* ignored */}
        }

        public void load() throws IOException {
            try {
                if (Files.exists(path)) {
                    try (InputStream in = Files.newInputStream(path)) {
                        keyStore.load(in, protection.getPassword());
                    }
                } else {
                    // An absent file loads an empty keystore. The keystore must be loaded before
                    // any get or set.
                    keyStore.load(null);
                }
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
        }

        public void store() throws IOException {
            try {
                // The whole file is rewritten on each store.
                try (OutputStream out = Files.newOutputStream(path)) {
                    keyStore.store(out, protection.getPassword());
                }
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
        }

        @Override
        public void close() throws DestroyFailedException {
            // Clears the password held by the protection object.
            protection.destroy();
        }
    }

    private InteractiveHostnameVerifier(HostnameVerifier hostnameVerifier, CallbackHandler handler) {
        this.hostnameVerifier = Objects.requireNonNull(hostnameVerifier);
        this.handler = Objects.requireNonNull(handler);
    }

    /**
     * Creates an interactive hostname verifier wrapping the default hostname verifier from the HttpClient library.
     *
     * @param handler
     *            the callback handler to use for user interaction
     * @return the interactive hostname verifier
     */
    public static InteractiveHostnameVerifier create(CallbackHandler handler) {
        HostnameVerifier hostnameVerifier = new DefaultHostnameVerifier(PublicSuffixMatcherLoader.getDefault());
        return new InteractiveHostnameVerifier(hostnameVerifier, handler);
    }

    /**
     * Verifies the hostname or prompts the user to allow the untrusted hostname.
     *
     * @param hostname
     *            the hostname
     * @param session
     *            the SSL session
     * @return {@code true} if the hostname is verified or the hostname was allowed
     */
    @Override
    public boolean verify(String hostname, SSLSession session) {
        // Never ask if the host is already verified
        if (hostnameVerifier.verify(hostname, session)) {
            return true;
        }

        // The database is reloaded from disk on every verification that the standard check
        // rejects.
        try (VerifiedHostnameDatabase verifiedHosts = new VerifiedHostnameDatabase()) {
            verifiedHosts.load();

            // Check if the host is already trusted
            if (verifiedHosts.isTrusted(hostname, session)) {
                return true;
            }

            // Ask if this host should be trusted
            TrustHostnameCallback callback = new TrustHostnameCallback(hostname, session);
            // The handler must set the selected trust. Any value other than ONCE or ALWAYS rejects
            // the host.
            handler.handle(new Callback[] { callback });

            switch (callback.getSelectedTrust()) {
            case ONCE:
                // The host is only trusted for this request
                return true;
            case ALWAYS:
                // The host is always trusted
                trust(verifiedHosts, hostname, session);
                return true;
            default:
                return false;
            }
        } catch (KeyStoreException | UnsupportedCallbackException | IOException e) {
            // A keystore, I/O or unsupported-callback failure rejects the host.
            return false;
        } catch (DestroyFailedException e) {
            throw new AssertionError("PasswordProtection.destroy does not throw", e);
        }
    }

    private static void trust(VerifiedHostnameDatabase verifiedHosts, String hostname, SSLSession session) {
        try {
            verifiedHosts.trust(hostname, session);
            verifiedHosts.store();
        } catch (IOException e) {
            LoggerFactory.getLogger(InteractiveHostnameVerifier.class).warn("Failed to persist trust preferences", e);
        }
    }
}
