/*
 * Decides whether a server certificate chain is accepted. It first asks the JVM's default X.509
 * trust managers, and only if every one rejects the chain does it pass a certificate callback to a
 * JAAS CallbackHandler so a user can choose. The user's choice sets the result: refusing yields
 * false, continuing yields true for this check only, and always connecting also writes the leaf
 * certificate into a trust store file on disk. Instances come from create, which builds the trust
 * manager list once; the list and the handler never change afterwards.
 */
package com.garnorio.core.tool.util;

import com.google.common.base.Joiner;
import com.google.common.base.StandardSystemProperty;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Objects;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.apache.http.ssl.TrustStrategy;
import org.slf4j.LoggerFactory;

/**
 * Additional checks for certificate verification that use JAAS callbacks to handle interactive user feedback.
 *
 */
public final class InteractiveTrustStrategy implements TrustStrategy {

	/**
	 * Holds only the X509 managers from the default factory; if it yields none, every chain goes
	 * straight to the prompt.
	 */
	private final ImmutableList<X509TrustManager> trustManagers;
	private final CallbackHandler handler;

	private InteractiveTrustStrategy(Iterable<X509TrustManager> trustManagers, CallbackHandler handler) {
		this.trustManagers = ImmutableList.copyOf(trustManagers);
		this.handler = Objects.requireNonNull(handler);
	}

	public static InteractiveTrustStrategy create(CallbackHandler handler) throws NoSuchAlgorithmException, KeyStoreException {
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// A null KeyStore makes the factory use the JVM's default trust material, meaning the
		// configured trust store or the bundled cacerts.
		factory.init((KeyStore) null);
		return new InteractiveTrustStrategy(FluentIterable.from(factory.getTrustManagers()).filter(X509TrustManager.class), handler);
	}

	@Override
	public boolean isTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		for (X509TrustManager trustManager : trustManagers) {
			try {
				// Any one manager accepting the chain is enough; a rejection just moves on to the
				// next manager.
				trustManager.checkServerTrusted(chain, authType);
				return true;
			} catch (CertificateException ignore) {}
		}
		try {
			InvalidCertificateCallback callback = new TrustCertificateChainCallback(chain, authType);
			handler.handle(new Callback[] { callback });
			// The callback is preselected to NEVER, so a handler that sets nothing leaves the
			// chain untrusted.
			switch (callback.getSelectedTrust()) {
			case ALWAYS:
				// chain[0] is the server's own certificate. A failure to save it is only logged,
				// so the connection still proceeds as trusted.
				trust(((TrustCertificateChainCallback) callback).getAlias(), chain[0]);
				break;
			case ONCE:
				break;
			case NEVER:
				return false;
			}
		} catch (UnsupportedCallbackException | IOException e) {
			// Handler failures become a CertificateException, so the connection fails instead of
			// being treated as a user refusal.
			throw new CertificateException("Failed to establish trust for invalid certificate chain", e);
		}

		return true;
	}

	/*
	 * Adds the certificate to the JVM trust store and writes the resulting key store back to disk
	 */
	private static void trust(String alias, X509Certificate certificate) {
		String type = System.getProperty("javax.net.ssl.trustStoreType", KeyStore.getDefaultType());
		// When the property is unset, the JDK's stock trust store password is used; the same
		// password both loads and stores the key store.
		KeyStore.PasswordProtection protection = new KeyStore.PasswordProtection(
				System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray());

		/*
		 * Use the configured trust store, otherwise the local jssecacerts file; if neither exists, load from the
		 * standard cacerts file
		 */
		File trustStore = new File(System.getProperty("javax.net.ssl.trustStore", ""));
		// When no trust store property points at an existing file, the jssecacerts path becomes
		// the write target even if that file does not exist yet. Loading then falls back to
		// cacerts, so the saved file is cacerts plus the new entry.
		if (!trustStore.isFile())
			trustStore = new File(Joiner.on(File.separatorChar).join(StandardSystemProperty.JAVA_HOME.value(), "lib", "security", "jssecacerts"));
		File file = trustStore.isFile() ? trustStore : new File(Joiner.on(File.separatorChar).join(StandardSystemProperty.JAVA_HOME.value(), "lib", "security", "cacerts"));
		try {
			KeyStore keyStore = KeyStore.Builder.newInstance(type, null, file, protection).getKeyStore();
			// An existing entry under the same alias is replaced.
			keyStore.setCertificateEntry(alias, certificate);
			try (OutputStream stream = new BufferedOutputStream(new FileOutputStream(trustStore))) {
				keyStore.store(stream, protection.getPassword());
			}
		} catch (IOException | GeneralSecurityException e) {
			LoggerFactory.getLogger(InteractiveTrustStrategy.class).warn("Failed to persist trust preferences", e);
		}
	}
}
