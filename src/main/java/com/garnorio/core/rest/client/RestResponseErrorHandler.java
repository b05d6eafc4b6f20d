/*
 * Turns an HTTP error response into one of the project's REST exceptions: the body is read as
 * text, parsed as JSON into RestErrorData, and the status code picks the exception. If reading or
 * parsing fails, the failure is logged and the raw body is rethrown in a Spring client or server
 * error, or the default handler takes over.
 */
package com.garnorio.core.rest.client;

import com.garnorio.core.json.JsonUtil;
import com.garnorio.core.rest.exception.Rest304Exception;
import com.garnorio.core.rest.exception.Rest404Exception;
import com.garnorio.core.rest.exception.RestErrorData;
import com.garnorio.core.rest.exception.RestException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.web.client.DefaultResponseErrorHandler;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;

/**
 * Extends DefaultResponseErrorHandler to throw RestExceptions.
 *
 */
public class RestResponseErrorHandler extends DefaultResponseErrorHandler {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final ObjectMapper objectMapper = JsonUtil.configuredObjectMapper();

    private final StringHttpMessageConverter converter = new StringHttpMessageConverter();

    @Override
    public void handleError(final ClientHttpResponse response) throws IOException {
        // Declared outside the try so the catch block can tell whether the body was read before
        // parsing failed.
        String value = null;
        try {
            value = converter.read(null, response);
            RestErrorData restError = objectMapper.readValue(value, RestErrorData.class);
            // Only 404 and 304 get their own types; any other status, for example 500, goes into a
            // generic RestException with the status attached.
            if (response.getStatusCode() == HttpStatus.NOT_FOUND) {
                throw new Rest404Exception(restError, null);
            } else if (response.getStatusCode() == HttpStatus.NOT_MODIFIED) {
                throw new Rest304Exception(restError, null);
            } else {
                throw new RestException(response.getStatusCode(), restError);
            }

        } catch (IOException e) {
            // The body text reaches the error log only when debug logging is on.
            String responseMessage = logger.isDebugEnabled() ? " response: " + value : " <response excluded>";
            logger.error("could not convert body '{}' code: {} {}", response.getBody(), response.getStatusCode(), responseMessage);
            logger.debug("IOException processing '{}' - cause: ", response, e);
            // A non-null value means the body was read but did not parse as RestErrorData, so its
            // raw text is passed on as UTF-8 bytes.
            if (value != null && response.getStatusCode().is4xxClientError()) {
                throw new HttpClientErrorException(response.getStatusCode(), response.getStatusText(),
                        response.getHeaders(), value.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
            } else if (value != null && response.getStatusCode().is5xxServerError()) {
                throw new HttpServerErrorException(response.getStatusCode(), response.getStatusText(),
                        response.getHeaders(), value.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
            }
            // Reached when the body could not be read, or when the status is neither 4xx nor 5xx.
            super.handleError(response);
        }
        return;
    }
}
