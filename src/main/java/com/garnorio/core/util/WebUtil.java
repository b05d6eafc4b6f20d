package com.garnorio.core.util;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Access to the servlet request bound to the current thread.
 */
public final class WebUtil {

    private WebUtil() {
    }

    /**
     * Returns the current request; throws IllegalStateException outside a servlet request.
     */
    public static HttpServletRequest getCurrentRequest() {
        return ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
    }
}
