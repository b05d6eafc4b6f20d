/*
 * Brackets each handled request with the permissions collector: collecting starts before the
 * handler runs and stops once the request completes.
 */
package com.garnorio.core.config;

import com.garnorio.core.permissions.api.IPermissionsCollector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

public class RestHandlerInterceptorAdapter extends HandlerInterceptorAdapter {
    private final IPermissionsCollector permissionsCollector;

    public RestHandlerInterceptorAdapter(IPermissionsCollector permissionsCollector) {
        this.permissionsCollector = permissionsCollector;
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        permissionsCollector.startCollecting();
        // Returning true lets every request continue to its handler.
        return true;
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
        permissionsCollector.stopCollecting();
    }
}
