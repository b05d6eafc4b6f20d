package com.garnorio.core.tool.util;

import javax.net.ssl.SSLSession;

/**
 * A callback to inform the user the certificate for a server has an invalid hostname and prompt them to trust it.
 *
 */
public class TrustHostnameCallback extends InvalidCertificateCallback {
	private static final long serialVersionUID = 1L;

	public TrustHostnameCallback(String host, SSLSession session) {
		super(host);
	}
}
