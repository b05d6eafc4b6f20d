/*
 * Jackson message converter that writes response bodies as JSON. It can write a raw prefix ahead
 * of the body, and it pretty prints when the mapper already indents or when the current servlet
 * request has pretty=true. The prefix is kept in a local field because the overridden
 * writeInternal writes it itself, so both setters must update that field.
 */
package com.garnorio.core.rest.server;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.HttpOutputMessage;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageNotWritableException;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class CustomMappingJackson2HttpMessageConverter extends MappingJackson2HttpMessageConverter {

    @VisibleForTesting
    protected static final String PRETTY_PARAMETER_NAME = "pretty";

    /**
     * Local copy of the prefix, updated by both setters; null means no prefix is written.
     */
    private String jsonPrefix;

    @Override
    public void setJsonPrefix(final String jsonPrefix) {
        super.setJsonPrefix(jsonPrefix);
        this.jsonPrefix = jsonPrefix;
    }

    @Override
    public void setPrefixJson(final boolean prefixJson) {
        super.setPrefixJson(prefixJson);
        // The last setter call wins: prefixJson=false clears any prefix set earlier through
        // setJsonPrefix.
        this.jsonPrefix = (prefixJson ? "{} && " : null);
    }

    /**
     * Writes the object as JSON, applying the configured JSON prefix and pretty printing when enabled.
     */
    @Override
    protected void writeInternal(final Object object, final HttpOutputMessage httpOutputMessage) throws IOException,
            HttpMessageNotWritableException {
        final ObjectMapper objectMapper = getObjectMapper();

        final MediaType contentType = httpOutputMessage.getHeaders().getContentType();
        // The encoding follows the charset of the response content type.
        final JsonEncoding jsonEncoding = getJsonEncoding(contentType);
        final OutputStream body = httpOutputMessage.getBody();
        final JsonGenerator jsonGenerator = objectMapper.getFactory().createGenerator(body, jsonEncoding);
        // Pretty printing is decided on each write, so one converter instance can send indented
        // and compact responses.
        if (isPrettyPrintEnabled(objectMapper)) {
            jsonGenerator.useDefaultPrettyPrinter();
        }
        try {
            if (jsonPrefix != null) {
                // The prefix is written raw ahead of the value, so it sits outside the JSON
                // document: with "{} && " the body becomes {} && {"a":1}.
                jsonGenerator.writeRaw(jsonPrefix);
            }
            objectMapper.writeValue(jsonGenerator, object);
        } catch (final JsonProcessingException ex) {
            // Only Jackson processing errors are wrapped as not-writable; other IOExceptions from
            // the stream propagate unchanged.
            throw new HttpMessageNotWritableException("Unable to write JSON: " + ex.getMessage(), ex);
        }
    }

    /**
     * Whether pretty print is enabled depends on if the objectMapper is configured for indenting or if it is enabled when evaluating the current
     * request.
     */
    private boolean isPrettyPrintEnabled(final ObjectMapper objectMapper) {
        return objectMapper.isEnabled(SerializationFeature.INDENT_OUTPUT) || isPrettyPrintingEnabledForRequest();
    }

    /**
     * Returns true if pretty printing is specifically enabled for the current request. If the `pretty` request parameter has the value `true`
     * (ignoring case), pretty printing is enabled.
     */
    private boolean isPrettyPrintingEnabledForRequest() {
        final RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
        // Outside a servlet request, with no bound attributes or non-servlet ones, the parameter
        // cannot be read, so the output stays compact.
        if (requestAttributes instanceof ServletRequestAttributes) {
            final ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) requestAttributes;
            final HttpServletRequest httpServletRequest = servletRequestAttributes.getRequest();
            if (httpServletRequest != null) {
                final String prettyParameterValue = httpServletRequest.getParameter(PRETTY_PARAMETER_NAME);
                // Boolean.valueOf ignores case and accepts null: ?pretty=TRUE enables it, while
                // ?pretty=yes or a missing parameter gives false.
                return Boolean.valueOf(prettyParameterValue);
            }
        }
        return false;
    }
}
