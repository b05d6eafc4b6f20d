package com.garnorio.core.rest.server;

import com.garnorio.core.debug.log.DebugLoggerRegistry;
import com.garnorio.core.exception.GarnoRioException;
import com.garnorio.core.message.IMessageLookup;
import com.garnorio.core.message.MessageDefinition;
import com.garnorio.core.message.MessageValue;
import com.garnorio.core.rest.exception.RestErrorData;
import com.garnorio.core.rest.i18n.CommonRestCodes;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.http.server.ServletServerHttpResponse;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.handler.AbstractHandlerExceptionResolver;

/**
 * Resolves an Exception by translating it and writing out an http response as JSON. Intended to be registered as a
 * HandlerExceptionResolver but NOT a HttpMessageConverter so that Exceptions are only converted to http messages when leaving the area of a specific
 * http handler.
 * <ol>
 * <li>Logs the exception and additional data.</li>
 * <li>Translates data into a {@link RestErrorData} and HttpStatus.</li>
 * <li>Configures the response with the http status.</li>
 * <li>Writes the http error data to the response as JSON.</li>
 * </ol>
 *
 */
public class RestErrorExceptionResolver extends AbstractHandlerExceptionResolver {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * The custom converter is used so the error JSON gets the same pretty=true handling as normal
     * responses.
     */
    private final MappingJackson2HttpMessageConverter jsonConverter = new CustomMappingJackson2HttpMessageConverter();

    private final RestErrorTranslator translator;

    private final IMessageLookup msgLookup;

    public RestErrorExceptionResolver(final DebugLoggerRegistry debugLoggerRegistry, final IMessageLookup msgLookup) {
        this.translator = new RestErrorTranslator(debugLoggerRegistry, msgLookup);
        this.msgLookup = msgLookup;
        // Lowest order value, so this resolver runs before any other and every exception becomes a
        // JSON error.
        setOrder(Integer.MIN_VALUE);
    }

    @Override
    protected ModelAndView doResolveException(final HttpServletRequest request, final HttpServletResponse response, final Object handler,
            final Exception e) {

        // The URL is for the log only; a null request logs "null" and the error is still written.
        String url = null;
        if (request != null) {
            url = String.valueOf(request.getRequestURL());
            final String queryString = request.getQueryString();
            if (queryString != null) {
                url += "?" + queryString;
            }
        }
        logger.info("Handling exception: url: '{}', locale: '{}', msg: {}, e: {}", url,
                LocaleContextHolder.getLocale(), e.getMessage(), e);
        writeRestError(response, e);
        // Returning an empty, non-null ModelAndView tells Spring the exception is handled, so no
        // later resolver or view runs.
        return new ModelAndView(); // non-null to indicate exception handled
    }

    public void writeRestError(final HttpServletResponse response, Exception e) {

        try {
            final ResponseEntity<RestErrorData> error = translator.translateError(e);

            final ServletServerHttpResponse outputMessage = new ServletServerHttpResponse(response);
            // The status must be set before the body is written, because writing the body commits
            // the response.
            outputMessage.setStatusCode(error.getStatusCode());
            // MediaType.ALL leaves the content type to the converter's default, which is JSON.
            jsonConverter.write(error.getBody(), MediaType.ALL, outputMessage);

        } catch (final IOException inner) {
            final MessageDefinition errorCode = CommonRestCodes.INTERNAL_SERVER_ERROR.getErrorCode();
            // The I/O failure message is passed as the lookup argument, and the failure is
            // rethrown unchecked because the response can no longer be written.
            final MessageValue missingMessage = msgLookup.lookup(errorCode, inner.getMessage());

            throw new GarnoRioException(missingMessage, inner);
        }
    }
}
