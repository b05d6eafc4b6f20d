/*
 * Records each successful web login in the SessionRegistry by pairing the session id from the
 * login's WebAuthenticationDetails with its principal. Spring delivers the event to
 * onApplicationEvent, which passes it to onAuthenticationSuccess. That method reads the
 * Authentication from the event source and registers only when both a session id and a principal
 * are present.
 */
package com.garnorio.core.security.listener;

import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.security.authentication.event.AuthenticationSuccessEvent;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.session.SessionRegistry;
import org.springframework.security.web.authentication.WebAuthenticationDetails;
import org.springframework.util.Assert;

public class AuthenticationSuccessEventListener
		implements ApplicationListener<AuthenticationSuccessEvent> {
	private final SessionRegistry sessionRegistry;

	public AuthenticationSuccessEventListener(SessionRegistry sessionRegistry) {
		this.sessionRegistry = sessionRegistry;
	}

	@Override
	public void onApplicationEvent(AuthenticationSuccessEvent event) {
		onAuthenticationSuccess(event);
	}

	private String obtainSessionIdFromAuthentication(Authentication auth) {
		// A null Authentication throws IllegalArgumentException here, although
		// onAuthenticationSuccess already skips nulls before calling.
		Assert.notNull(auth, "Authentication required");

		if (auth.getDetails() instanceof WebAuthenticationDetails) {
			return ((WebAuthenticationDetails) auth.getDetails()).getSessionId();
		}

		return null;
	}

	public void onAuthenticationSuccess(ApplicationEvent event) {
		Authentication auth = (Authentication) event.getSource();
		if (auth != null) {
			Object principal = auth.getPrincipal();
			String sessionId = obtainSessionIdFromAuthentication(auth);
			if (sessionId != null && principal != null) {
				sessionRegistry.registerNewSession(sessionId, principal);
			}
		}
	}
}
