/*
 * Reports a failed REST login by logging the exception message with the request URI and letting
 * the shared error resolver write the response, so failed logins and unauthenticated requests are
 * written by the same resolver.
 */
package com.garnorio.core.security.entrypoints;

import com.garnorio.core.rest.server.RestErrorExceptionResolver;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.AuthenticationFailureHandler;

/**
 * Class to handle authentication failures.
 *
 */
public class RestAuthenticationFailureHandler implements AuthenticationFailureHandler {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    private final RestErrorExceptionResolver resolver;

    public RestAuthenticationFailureHandler(final RestErrorExceptionResolver resolver) {
        this.resolver = resolver;
    }

    @Override
    public void onAuthenticationFailure(final HttpServletRequest request, final HttpServletResponse response, final AuthenticationException authException) {
        // A null authException throws NullPointerException here, before any response is written.
        this.logger.info("onAuthenticationFailure auth: {} url:{}", authException.getMessage(), request.getRequestURI());
        resolver.writeRestError(response, authException);
    }
}
