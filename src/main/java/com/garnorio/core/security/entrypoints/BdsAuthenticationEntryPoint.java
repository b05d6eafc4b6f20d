/*
 * Chooses where an unauthenticated request is sent. With form login enabled it defers to Spring's
 * login-form redirect; with it disabled it redirects to an error page picked by the failing
 * exception's class name, falling back to a default URL. The setters must run before
 * afterPropertiesSet, which checks every configured URL.
 */
package com.garnorio.core.security.entrypoints;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.LoginUrlAuthenticationEntryPoint;
import org.springframework.security.web.util.UrlUtils;
import org.springframework.util.Assert;

/**
 * 1. Handle custom redirects for failed login
 *
 */
public class BdsAuthenticationEntryPoint extends LoginUrlAuthenticationEntryPoint {
    private boolean disableFormLogin = false;
    private String defaultErrorUrl = null;
    private final Map<String, String> exceptionToUrlMap = new LinkedHashMap<>();

    public BdsAuthenticationEntryPoint(final String loginFormUrl) {
        super(loginFormUrl);
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        super.afterPropertiesSet();
        // The default URL must be a valid redirect target, a path starting with / or an absolute
        // URL; the null default fails, so it must be set before this bean is initialised.
        Assert.isTrue(UrlUtils.isValidRedirectUrl(defaultErrorUrl));

        Set<String> exceptionKeys = exceptionToUrlMap.keySet();
        for (String key : exceptionKeys) {
            String url = exceptionToUrlMap.get(key);
            Assert.isTrue(UrlUtils.isValidRedirectUrl(url));
        }
    }

    @Override
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "BC_UNCONFIRMED_CAST", justification = "HttpServletRequest/Response are asserted")
    public void commence(final HttpServletRequest request, final HttpServletResponse response, final AuthenticationException authException) throws IOException, ServletException {
        if (!disableFormLogin) {
            super.commence(request, response, authException);
            return;
        }
        Assert.isInstanceOf(HttpServletResponse.class, response);
        Assert.isInstanceOf(HttpServletRequest.class, request);
        HttpServletResponse httpResponse = (HttpServletResponse) response;
        HttpServletRequest httpRequest = (HttpServletRequest) request;

        /*
         * default redirect to error page
         */
        String urlToRedirect = defaultErrorUrl;

        // A failure stored in the session decides alone: if one is present, authException is
        // ignored even when its class is mapped. getSession() creates a session when none exists.
        Exception lastException = (Exception) httpRequest.getSession().getAttribute("SPRING_SECURITY_LAST_EXCEPTION");

        if (lastException != null) {
            // Keys are exact fully qualified class names, so a subclass of a mapped exception
            // falls back to the default URL.
            if (exceptionToUrlMap.containsKey((lastException.getClass().getName()))) {
                urlToRedirect = exceptionToUrlMap.get(lastException.getClass().getName());
            }
        } else if (authException != null && exceptionToUrlMap.containsKey(authException.getClass().getName())) {
            urlToRedirect = exceptionToUrlMap.get(authException.getClass().getName());
        }
        httpResponse.sendRedirect(httpResponse.encodeRedirectURL(urlToRedirect));
    }

    public void setDisableFormLogin(final Boolean disableFormLogin) {
        // A null argument leaves the current setting unchanged.
        if (disableFormLogin != null) {
            this.disableFormLogin = disableFormLogin;
        }
    }

    public void setDefaultErrorUrl(final String defaultErrorUrl) {
        this.defaultErrorUrl = defaultErrorUrl;
    }

    public void setExceptionToUrlMap(final Map<String, String> exceptionToUrlMap) {
        // Entries merge into the existing map, later values replacing earlier ones for the same
        // key; a null map throws NullPointerException.
        this.exceptionToUrlMap.putAll(exceptionToUrlMap);
    }
}
