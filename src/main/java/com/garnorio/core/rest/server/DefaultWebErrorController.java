/*
 * Controller for the /error/404 path that turns a forwarded page miss into a REST not-found error
 * naming the URI originally requested. Like the REST catch-all, its handler always throws, leaving
 * the exception handling to write the response.
 */
package com.garnorio.core.rest.server;

import com.garnorio.core.rest.i18n.CommonRestCodes;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * This controller generates a 404 NOT FOUND error when no web page controller could be found matching the requested URI.
 *
 */
@Controller
public class DefaultWebErrorController {
    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final RestExceptionHandler handler;

    public DefaultWebErrorController(final RestExceptionHandler handler) {
        this.handler = handler;
    }

    @RequestMapping("/error/404")
    @ResponseBody
    public ResponseEntity<Void> handle404(final HttpServletRequest request) {
        // The servlet forward attribute holds the URI from before the forward; on a direct request
        // to /error/404 it is absent, so null is logged and passed on.
        final String origialUri = (String) request
                .getAttribute("javax.servlet.forward.request_uri");
        logger.info("Forwarding unknown web uri {}", origialUri);
        throw handler.createRestException(CommonRestCodes.DEFAULT_404_WITH_URI, origialUri);
    }

}
