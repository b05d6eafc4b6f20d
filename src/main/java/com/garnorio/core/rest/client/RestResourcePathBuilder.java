package com.garnorio.core.rest.client;

import com.garnorio.core.page.PageRequest;
import com.garnorio.core.util.BeanConverter;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Builder for RestResourcePath used in RestClients.
 */
public final class RestResourcePathBuilder {

    private PageRequest pageRequest;

    private Map<String, Object> params;

    private String relativePath;

    private RestResourcePathBuilder() {
    }

    /**
     * Provides a builder instance.
     *
     * @return The instance.
     */
    public static RestResourcePathBuilder instance() {
        return new RestResourcePathBuilder();
    }

    /**
     * Provides a builder instance initialized with the params provided.
     *
     * @param params
     *            The Map of parameters.
     * @return The instance.
     */
    public static RestResourcePathBuilder instance(final Map<String, Object> params) {
        return new RestResourcePathBuilder().params(params);
    }

    /**
     * Provides a builder instance initialized with the PageRequest provided.
     *
     * @param pageRequest
     *            The PageRequest.
     * @return The instance.
     */
    public static RestResourcePathBuilder instance(final PageRequest pageRequest) {
        return new RestResourcePathBuilder().pageRequest(pageRequest);
    }

    /**
     * Provides a builder instance initialized with the relative path provided.
     *
     * @param relativePath
     *            The relativePath.
     * @return The instance.
     */
    public static RestResourcePathBuilder instance(final String relativePath) {
        return new RestResourcePathBuilder().relativePath(relativePath);
    }

    /**
     * Adds the parameters to the existing parameters.
     *
     * @param params
     *            The Map of parameters.
     * @return This RestResourcePathBuilder instance.
     */
    public RestResourcePathBuilder addParams(final Map<String, Object> params) {
        if (params == null) {
            return this;
        }
        if (this.params == null) {
            // Created lazily so a builder with no params keeps params null, which build and
            // toString both handle.
            this.params = Maps.newHashMap();
        }
        this.params.putAll(params);
        return this;
    }

    /**
     * Builds the rest resource path.
     *
     * @param defaultFullPath
     *            The default full path for all endpoints. This is used when the
     *            relative path is blank.
     * @param restEndPoint
     *            The rest endpoint.
     * @return The rest resource path.
     */
    public String build(final String defaultFullPath, final String restEndPoint) {
        // The page request's entries form the base map, and explicit params are merged over them,
        // so on a shared key the explicit param wins.
        Map<String, Object> allParams = BeanConverter.convertPageRequestToMap(pageRequest);
        if ((params != null) && !params.isEmpty()) {
            if (allParams == null) {
                // When the page request yields no map, the builder's own params map is used
                // directly as the working map.
                allParams = params;
            } else {
                allParams.putAll(params);
            }
        }

        // The path is resolved before any query parameters are added; fromHttpUrl expects an
        // absolute http or https URL, so restEndPoint or defaultFullPath must supply scheme and
        // host.
        String fullPath = fullPath(relativePath, defaultFullPath, restEndPoint);
        final UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(fullPath);

        if ((allParams != null) && !allParams.isEmpty()) {
            for (Map.Entry<String, Object> entry : allParams.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                // Arrays and collections are expanded so each element becomes a repeated query
                // parameter, e.g. ids=[1,2] gives ids=1&ids=2 rather than one value made from the
                // whole container.
                if (value instanceof Object[]) {
                    builder.queryParam(key, (Object[]) value);
                } else if (value instanceof Collection<?>) {
                    builder.queryParam(key, ((Collection<?>) value).toArray());
                } else {
                    // A null value here is still passed to queryParam, so keys added through param
                    // with null reach the builder.
                    builder.queryParam(key, value);
                }
            }
        }
        final UriComponents uriComponents = builder.build();
        return uriComponents.toUriString();
    }

    private String fullPath(final String relativePath, final String defaultFullPath, final String restEndPoint) {
        if (StringUtils.isBlank(relativePath)) {
            // With no relative path the default full path takes precedence over the endpoint; both
            // blank yields restEndPoint as given.
            return StringUtils.isBlank(defaultFullPath) ? restEndPoint : defaultFullPath;
        }
        return restEndPoint + ((relativePath.startsWith("/") == true) ? "" : "/") + relativePath;
    }

    /**
     * Provides the params if they exist.
     *
     * @return The params.
     */
    public Map<String, Object> getParams() {
        // Callers get a read-only view of the live map, so later param calls on this builder are
        // visible through it.
        return (params == null) ? null : Collections.unmodifiableMap(params);
    }

    /**
     * Provides the relativePath if it exists.
     *
     * @return The relativePath
     */
    public String getRelativePath() {
        return relativePath;
    }

    /**
     * Adds the not blank parameter to the parameters.
     *
     * @param key
     *            The param key.
     * @param value
     *            The param value.
     * @return This RestResourcePathBuilder instance.
     */
    public RestResourcePathBuilder notBlankParam(final String key, final String value) {
        if (StringUtils.isNotBlank(value)) {
            return param(key, value);
        }
        return this;
    }

    /**
     * Adds the not null parameter to the parameters.
     *
     * @param key
     *            The param key.
     * @param value
     *            The param value.
     * @return This RestResourcePathBuilder instance.
     */
    public RestResourcePathBuilder notNullParam(final String key, final Object value) {
        if (value != null) {
            return param(key, value);
        }
        return this;
    }

    /**
     * Set the page request.
     *
     * @param pageRequest
     *            The pageRequest.
     * @return This RestResourcePathBuilder instance.
     */
    public RestResourcePathBuilder pageRequest(final PageRequest pageRequest) {
        this.pageRequest = pageRequest;
        return this;
    }

    /**
     * Adds the single parameter to the parameters.
     *
     * @param key
     *            The param key.
     * @param value
     *            The param value.
     * @return This RestResourcePathBuilder instance.
     */
    public RestResourcePathBuilder param(final String key, final Object value) {
        if (params == null) {
            params = Maps.newHashMap();
        }
        params.put(key, value);
        return this;
    }

    /**
     * Sets the parameters, replacing any existing ones.
     *
     * @param params
     *            The Map of parameters.
     * @return This RestResourcePathBuilder instance.
     */
    public RestResourcePathBuilder params(final Map<String, Object> params) {
        if (params == null) {
            this.params = null;
        } else {
            // Copies the caller's map so later add or param calls never alter the map the caller
            // passed in.
            this.params = Maps.newHashMap(params);
        }
        return this;
    }

    /**
     * Sets the relative path.
     *
     * @param relativePath
     *            The relative path.
     * @return This RestResourcePathBuilder instance.
     */
    public RestResourcePathBuilder relativePath(final String relativePath) {
        this.relativePath = relativePath;
        return this;
    }

    @Override
    public String toString() {
        // Null keys or values in params print as {null} instead of failing the join.
        return Objects.toStringHelper(this).add("pageRequest", pageRequest).add("relativePath", relativePath).add("params", (params != null) ? Joiner.on(", ").useForNull("{null}").withKeyValueSeparator("=").join(params) : null).toString();
    }

}
