/*
 * Completes a successful REST login with status 204 and no body or redirect; the authentication
 * object is not read, so the client relies on the status alone.
 */
package com.garnorio.core.security.entrypoints;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.HttpStatus;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;

/**
 * Class to handle authentication success. This returns no-content (204) response code on successful authentication.
 *
 */
public class RestAuthenticationSuccessHandler implements AuthenticationSuccessHandler {

    @Override
    public void onAuthenticationSuccess(final HttpServletRequest request, final HttpServletResponse response, final Authentication authentication) {
        response.setStatus(HttpStatus.NO_CONTENT.value());
    }
}
