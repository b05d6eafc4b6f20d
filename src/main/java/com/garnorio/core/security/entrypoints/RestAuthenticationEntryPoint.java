/*
 * Answers unauthenticated REST requests by logging the failure and the request URI at info level,
 * then handing the response and exception to the shared error resolver, which writes the error
 * instead of a redirect.
 */
package com.garnorio.core.security.entrypoints;

import com.garnorio.core.rest.server.RestErrorExceptionResolver;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;

/**
 * Authentication entry point to be used by rest resources. Writes the authentication error through the rest error
 * resolver.
 *
 */
public class RestAuthenticationEntryPoint implements AuthenticationEntryPoint {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    private final RestErrorExceptionResolver resolver;

    public RestAuthenticationEntryPoint(final RestErrorExceptionResolver resolver) {
        this.resolver = resolver;
    }

    @Override
    public void commence(final HttpServletRequest request, final HttpServletResponse response, final AuthenticationException authException) {
        // authException must not be null, since getMessage is called on it before the resolver
        // runs.
        this.logger.info("unauthenticated access: {} url:{}", authException.getMessage(), request.getRequestURI());
        resolver.writeRestError(response, authException);
    }
}
