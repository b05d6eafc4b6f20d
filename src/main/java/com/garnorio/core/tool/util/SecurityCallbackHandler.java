/*
 * Passes security callbacks to a delegate handler, which is the console handler by default. When
 * TLS insecure mode is on, each invalid-certificate callback is answered with "continue once" and
 * withheld from the delegate, so no prompt appears. Other callbacks are always forwarded.
 */
package com.garnorio.core.tool.util;

import com.google.common.collect.FluentIterable;

import java.io.IOException;
import java.util.Objects;

import javax.annotation.Nullable;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Callback handler for TLS and other security asks. Optionally suppresses prompts for insecure connections when the TLS
 * insecure option is set.
 *
 */
public class SecurityCallbackHandler implements CallbackHandler {

	private CallbackHandler delegate = ConsoleCallbackHandler.getInstance();

	@Nullable
	private InvalidCertificateCallback.Trust invalidCertTrust;

	public void setDelegate(CallbackHandler delegate) {
		this.delegate = Objects.requireNonNull(delegate);
	}

	public void setTlsInsecure(boolean tlsInsecure) {
		invalidCertTrust = tlsInsecure ? InvalidCertificateCallback.Trust.ONCE : null;
	}

	@Override
	public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
		FluentIterable<Callback> delegateCallbacks = FluentIterable.from(callbacks);
		if (invalidCertTrust != null) {
			// FluentIterable is a lazy view, so forEach applies the answer now, before the
			// filtered view is taken.
			delegateCallbacks.filter(InvalidCertificateCallback.class).forEach(c -> c.setSelectedTrust(invalidCertTrust));
			delegateCallbacks = delegateCallbacks.filter(c -> !(c instanceof InvalidCertificateCallback));
		}
		// The delegate may receive an empty array when every callback was answered here.
		delegate.handle(delegateCallbacks.toArray(Callback.class));
	}
}
