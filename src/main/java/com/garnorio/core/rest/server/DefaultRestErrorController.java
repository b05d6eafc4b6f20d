/*
 * Catch-all controller mapped to every path, so requests that no more specific mapping matches
 * reach handle404. That method never returns normally; it throws a no-request-mapping REST
 * exception that carries the request URI.
 */
package com.garnorio.core.rest.server;

import com.garnorio.core.rest.i18n.CommonRestCodes;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * This controller generates a 404 NOT FOUND error when no Rest API matching the one requested could be found.
 *
 */
@Controller
public class DefaultRestErrorController {
    private final RestExceptionHandler handler;

    public DefaultRestErrorController(final RestExceptionHandler handler) {
        this.handler = handler;
    }

    @RequestMapping("/**")
    @ResponseBody
    public ResponseEntity<Void> handle404(final HttpServletRequest request) {
        // A null request yields an empty uri argument rather than a NullPointerException.
        final String uri = (request == null ? "" : request.getRequestURI().toString());
        throw handler.createRestException(CommonRestCodes.NO_REQUEST_MAPPING_FOUND, uri);
    }

}
