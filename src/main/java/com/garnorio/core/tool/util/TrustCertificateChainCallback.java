package com.garnorio.core.tool.util;

import java.security.cert.X509Certificate;

/**
 * A callback to inform the user the certificate chain of a server is not trusted and prompt them to trust it.
 *
 */
public class TrustCertificateChainCallback extends InvalidCertificateCallback {
	private static final long serialVersionUID = 1L;

	private final String alias;

	public TrustCertificateChainCallback(X509Certificate[] chain, String authType) {
		super(chain[0].getSubjectX500Principal().getName());
		// The trust store entry is named after the subject and serial number of the server certificate.
		this.alias = chain[0].getSubjectX500Principal().getName() + " [" + chain[0].getSerialNumber().toString(16) + "]";
	}

	/**
	 * The name under which the certificate is kept when it is always trusted.
	 */
	public String getAlias() {
		return alias;
	}
}
