/*
 * Collects an optional relative path, a PageRequest and query parameters through chained setters,
 * and build turns them into a full URL string against a given endpoint and default path. The
 * paging fields and the explicit parameters are merged at build time, with explicit values winning
 * on the same key. Instances are mutable and returned from every setter, so one builder
 * accumulates state across calls.
 */
package com.garnorio.core.api.client;

import com.garnorio.core.util.PageRequest;
import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

public final class RestResourcePathBuilder {
    /**
     * Turned into query parameters only when build runs.
     */
    private PageRequest pageRequest;

    /**
     * Stays null until the first parameter is added. Keys become query parameter names.
     */
    private Map<String, Object> params;

    private String relativePath;

    private RestResourcePathBuilder() {
    }

    public static RestResourcePathBuilder instance() {
        return new RestResourcePathBuilder();
    }

    public static RestResourcePathBuilder instance(Map<String, Object> params) {
        return new RestResourcePathBuilder().params(params);
    }

    public static RestResourcePathBuilder instance(PageRequest pageRequest) {
        return new RestResourcePathBuilder().pageRequest(pageRequest);
    }

    public static RestResourcePathBuilder instance(String relativePath) {
        return new RestResourcePathBuilder().relativePath(relativePath);
    }

    /**
     * Merges into the existing parameters, where a later value overwrites the same key and a null
     * map is ignored. params() instead replaces the whole map.
     */
    public RestResourcePathBuilder addParams(Map<String, Object> params) {
        if (params == null) {
            return this;
        }
        if (this.params == null) {
            this.params = Maps.newHashMap();
        }

        this.params.putAll(params);
        return this;
    }

    public String build(String defaultFullPath, String restEndPoint) {
        // The converted map can be null, as the checks below allow. Explicit params are put in
        // afterwards, so page=2 from the PageRequest and an explicit page=5 produce page=5.
        Map<String, Object> allParams = PageRequest.convertPageRequestToMap(pageRequest);
        if (params != null && !params.isEmpty()) {
            if (allParams == null) {
                allParams = params;
            } else {
                allParams.putAll(params);
            }
        }

        String fullPath = fullPath(relativePath, defaultFullPath, restEndPoint);

        // fromHttpUrl requires an absolute http or https URL, so the endpoint must carry a scheme
        // and host.
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(fullPath);

        if (allParams != null && !allParams.isEmpty()) {
            for (Map.Entry<String, Object> p : allParams.entrySet()) {
                String key = p.getKey();
                Object value = p.getValue();
                // Arrays and collections become repeated parameters, for example ids with [1, 2]
                // gives ids=1&ids=2.
                if (value instanceof Object[]) {
                    builder.queryParam(key, (Object[]) value);
                } else if (value instanceof Collection<?>) {
                    builder.queryParam(key, ((Collection<?>) value).toArray());
                } else {
                    builder.queryParam(key, value);
                }
            }
        }

        // build() neither encodes nor expands, so "{id}" style placeholders survive for
        // RestOperations to fill from uriVariables.
        UriComponents uriComponents = builder.build();
        return uriComponents.toUriString();

    }

    private String fullPath(String relativePath, String defaultFullPath, String restEndPoint) {
        // A relative path always resolves against restEndPoint, not defaultFullPath, so it
        // replaces the single-resource path. For example, endpoint "B" with "x/y" gives "B/x/y".
        if (StringUtils.isBlank(relativePath)) {
            return StringUtils.isBlank(defaultFullPath) ? restEndPoint : defaultFullPath;
        } else {
            return restEndPoint + (relativePath.startsWith("/") ? "" : "/") + relativePath;
        }
    }

    public Map<String, Object> getParams() {
        // Returns a read-only view, or null when no parameter was ever set.
        return params == null ? null : Collections.unmodifiableMap(params);
    }

    public String getRelativePath() {
        return relativePath;
    }

    /**
     * Skips null, empty and whitespace-only values, while notNullParam below skips only null.
     */
    public RestResourcePathBuilder notBlankParam(String key, String value) {
        if (StringUtils.isNotBlank(value)) {
            return param(key, value);
        }
        return this;
    }

    public RestResourcePathBuilder notNullParam(String key, Object value) {
        if (value != null) {
            return param(key, value);
        }
        return this;
    }

    public RestResourcePathBuilder pageRequest(PageRequest pageRequest) {
        this.pageRequest = pageRequest;
        return this;
    }

    public RestResourcePathBuilder param(String key, Object value) {
        if (params == null) {
            params = Maps.newHashMap();
        }
        params.put(key, value);
        return this;
    }

    public RestResourcePathBuilder params(Map<String, Object> params) {
        if (params == null) {
            this.params = null;
        } else {
            this.params = Maps.newHashMap(params);
        }
        return this;
    }

    public RestResourcePathBuilder relativePath(String relativePath) {
        this.relativePath = relativePath;
        return this;
    }

    @Override
    public String toString() {
        // Null parameter values print as "{null}". This text feeds the debug log in
        // RestResourceClient.getUrl.
        return MoreObjects.toStringHelper(this).add("pageRequest", pageRequest)
                .add("relativePath", relativePath)
                .add("params",
                        params != null ? Joiner.on(", ").useForNull("{null}").withKeyValueSeparator("=").join(params)
                                : null).toString();
    }

}
