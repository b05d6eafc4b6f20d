/*
 * Counts in-flight HTTP requests in a metrics registry and logs a warning when a response takes at
 * least a configurable number of milliseconds. Once a Spring request-mapping handler mapping is
 * injected, doFilter uses it to find the annotated handler method that will serve the request. If
 * that method's mapping has both a path and an HTTP method, the request also runs under that
 * mapping's timer, and its final status code is recorded. Per-mapping metric objects are created
 * on first use and cached in a map that all request threads share under a lock. Any other request
 * takes a plain path that only counts it and checks its duration for the slow-response warning.
 */
package com.garnorio.core.metrics;

import com.garnorio.core.metrics.http.RequestMappingIdentifier;
import com.garnorio.core.metrics.http.RequestMappingMetric;
import com.garnorio.core.properties.api.Property;
import com.google.common.base.Optional;
import com.google.common.collect.Maps;
import com.yammer.metrics.core.Counter;
import com.yammer.metrics.core.MetricName;
import com.yammer.metrics.core.MetricsRegistry;
import com.yammer.metrics.core.TimerContext;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerExecutionChain;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * This is a base class for all webapp metrics filters for identifying active http request counts.
 */
public abstract class WebappMetricsFilter implements Filter {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final MetricsRegistry metricsRegistry;

    /**
     * Guards every read and write of requestMappingMetricMap, which is a plain HashMap shared by
     * concurrent request threads.
     */
    private final ReentrantLock lock = new ReentrantLock();

    /**
     * Holds one metric per distinct path-and-method mapping. It is filled on the first request to
     * each mapping and is never cleared.
     */
    private final Map<RequestMappingIdentifier, RequestMappingMetric> requestMappingMetricMap;

    /**
     * Incremented before the chain runs and decremented in a finally block on both paths, so it
     * returns to its earlier value even when a downstream filter or handler throws.
     */
    private final Counter numberOfActiveHttpRequestsCounter;

    /**
     * Stays null until setRequestMappingHandlerMapping is called. While it is null, every request
     * takes the untracked path and slow-response warnings report both URL and method as Unknown.
     */
    private RequestMappingHandlerMapping requestMappingHandlerMapping = null;

    /**
     * Read afresh for each completed request rather than cached, so a changed threshold applies to
     * the next response.
     */
    private final Property<Long> httpResponseDurationThresholdProperty;

    public WebappMetricsFilter(MetricsRegistry metricsRegistry, Property<Long> httpResponseDurationThresholdProperty) {
        this.metricsRegistry = metricsRegistry;
        this.httpResponseDurationThresholdProperty = httpResponseDurationThresholdProperty;

        MetricName numberOfActiveHttpRequestsMetricName = new MetricName("blackduck.hub.http.request",
                "number.of.active.http.requests", "Number of active HTTP requests");
        // The counter is created once per filter instance, through the registry supplied to this
        // constructor.
        numberOfActiveHttpRequestsCounter = metricsRegistry.newCounter(numberOfActiveHttpRequestsMetricName);

        requestMappingMetricMap = Maps.newHashMap();
    }

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void destroy() {
    }

    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "BC_UNCONFIRMED_CAST", justification = "already asserted")
    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
            throws IOException, ServletException {
        // Left holds the request whenever it is HTTP and a handler mapping is set, even when no
        // metric is found, so the slow-response log can still show its URL.
        Pair<Optional<HttpServletRequest>, Optional<RequestMappingMetric>> pair = findRequestMappingMetric(servletRequest);
        Optional<HttpServletRequest> optionalHttpServletRequest = pair.getLeft();
        Optional<RequestMappingMetric> optionalRequestMappingMetric = pair.getRight();
        if (optionalRequestMappingMetric.isPresent()) {
            // Reached only for HTTP requests with a tracked mapping. A response of another type
            // fails here with IllegalArgumentException, before the chain runs.
            Assert.isInstanceOf(HttpServletResponse.class, servletResponse);
            // The wrapper records each status that downstream code sets or sends, so the filter
            // can read the code back after the chain returns.
            StatusExposingServletResponse statusExposingServletResponse = new StatusExposingServletResponse(
                    (HttpServletResponse) servletResponse);
            RequestMappingMetric requestMappingMetric = optionalRequestMappingMetric.get();
            filterMetricBasedHttpRequest(servletRequest, statusExposingServletResponse, filterChain,
                    optionalHttpServletRequest, requestMappingMetric);
        } else {
            filterHttpRequest(servletRequest, servletResponse, filterChain, optionalHttpServletRequest);
        }
    }

    private void filterMetricBasedHttpRequest(ServletRequest servletRequest,
            StatusExposingServletResponse statusExposingServletResponse, FilterChain filterChain,
            Optional<HttpServletRequest> optionalHttpServletRequest, RequestMappingMetric requestMappingMetric)
            throws IOException, ServletException {
        numberOfActiveHttpRequestsCounter.inc();
        // Started before the chain and stopped in the finally block, so the mapping's timer also
        // records requests that throw.
        TimerContext timerContext = requestMappingMetric.time();
        // Wall-clock times are taken apart from the timer because logResponse needs the elapsed
        // milliseconds to compare against the threshold.
        long startTimeMs = System.currentTimeMillis();
        try {
            filterChain.doFilter(servletRequest, statusExposingServletResponse);
        } finally {
            long stopTimeMs = System.currentTimeMillis();
            timerContext.stop();
            numberOfActiveHttpRequestsCounter.dec();
            // If downstream code never called setStatus or sendError on the wrapper, this is 0,
            // and 0 is what gets recorded for the mapping.
            int httpStatusCode = statusExposingServletResponse.getStatus();
            requestMappingMetric.addHttpStatusCode(httpStatusCode);
            logResponse(optionalHttpServletRequest, startTimeMs, stopTimeMs);
        }
    }

    private void filterHttpRequest(ServletRequest servletRequest, ServletResponse servletResponse,
            FilterChain filterChain, Optional<HttpServletRequest> optionalHttpServletRequest) throws IOException,
            ServletException {
        numberOfActiveHttpRequestsCounter.inc();
        long startTimeMs = System.currentTimeMillis();
        try {
            filterChain.doFilter(servletRequest, servletResponse);
        } finally {
            long stopTimeMs = System.currentTimeMillis();
            numberOfActiveHttpRequestsCounter.dec();
            logResponse(optionalHttpServletRequest, startTimeMs, stopTimeMs);
        }
    }

    private void logResponse(Optional<HttpServletRequest> optionalHttpServletRequest, long startTimeMs, long stopTimeMs) {
        // Example: a start of 1000 and a stop of 1250 give 250. With a threshold of 250 the
        // comparison below is true, so a response lasting exactly the threshold is logged.
        long actualHttpResponseDuration = stopTimeMs - startTimeMs;
        Long httpResponseDurationThreshold = httpResponseDurationThresholdProperty.getValue();
        if (actualHttpResponseDuration >= httpResponseDurationThreshold) {
            // Request details are gathered only after the threshold is crossed, so fast responses
            // skip building the URL string.
            Pair<String, String> httpRequestDetailsPair = findHttpRequestDetails(optionalHttpServletRequest);
            String url = httpRequestDetailsPair.getLeft();
            String method = httpRequestDetailsPair.getRight();
            logger.warn("HTTP response exceeded duration threshold  [URL: {} | Method: {} | Actual response time: {} | Threshold: {}].",
                    url, method, actualHttpResponseDuration, httpResponseDurationThreshold);
        }
    }

    /**
     * Until this is called, no request is matched to a mapping and no per-mapping metrics are
     * kept.
     */
    public void setRequestMappingHandlerMapping(RequestMappingHandlerMapping requestMappingHandlerMapping) {
        this.requestMappingHandlerMapping = requestMappingHandlerMapping;
    }

    private Pair<Optional<HttpServletRequest>, Optional<RequestMappingMetric>> findRequestMappingMetric(
            ServletRequest servletRequest) {
        HttpServletRequest httpServletRequest = null;
        RequestMappingMetric requestMappingMetric = null;
        // A non-HTTP request or an unset handler mapping leaves both values null, and they become
        // absent Optionals below.
        if (requestMappingHandlerMapping != null && servletRequest instanceof HttpServletRequest) {
            httpServletRequest = (HttpServletRequest) servletRequest;
            requestMappingMetric = findRequestMappingMetric(httpServletRequest);
        }
        Optional<HttpServletRequest> optionalHttpServletRequest = Optional.fromNullable(httpServletRequest);
        Optional<RequestMappingMetric> optionalRequestMappingMetric = Optional.fromNullable(requestMappingMetric);
        return ImmutablePair.of(optionalHttpServletRequest, optionalRequestMappingMetric);
    }

    /**
     * Any failure during handler lookup is logged with the request URI and the request proceeds
     * untracked, so the dispatcher can report its own error status.
     */
    private RequestMappingMetric findRequestMappingMetric(HttpServletRequest httpServletRequest) {
        RequestMappingMetric requestMappingMetric = null;
        try {
            // Asks the handler mapping which handler chain serves this request. Anything this
            // throws is caught below.
            HandlerExecutionChain handlerExecutionChain = requestMappingHandlerMapping.getHandler(httpServletRequest);
            // no handler chain when the request matches no mapping
            if (handlerExecutionChain != null) {
                Object handler = handlerExecutionChain.getHandler();
                // Handlers that are not HandlerMethod instances yield no metric and go down the
                // untracked path.
                if (handler instanceof HandlerMethod) {
                    HandlerMethod handlerMethod = (HandlerMethod) handler;
                    requestMappingMetric = findRequestMappingMetric(handlerMethod);
                }
            }
        } catch (Exception e) {
            logger.debug("Unable to get handler for HTTP servlet request: "
                    + httpServletRequest.getRequestURI(), e);
            // Makes sure a lookup that fails part way returns no metric, so the request is handled
            // untracked.
            requestMappingMetric = null;
        }
        return requestMappingMetric;
    }

    private RequestMappingMetric findRequestMappingMetric(HandlerMethod handlerMethod) {
        RequestMappingMetric requestMappingMetric = null;
        // Only the handler method's RequestMapping annotation is consulted. If the annotation is
        // missing, or lacks either a path or an HTTP method, no metric is returned.
        RequestMapping requestMapping = handlerMethod.getMethodAnnotation(RequestMapping.class);
        if (requestMapping != null) {
            RequestMethod[] requestMethods = requestMapping.method();
            String[] values = requestMapping.value();
            if (values != null && values.length > 0 && requestMethods != null && requestMethods.length > 0) {
                // The identifier is built outside the lock; only the cache check and insert run
                // under it.
                RequestMappingIdentifier requestMappingIdentifier = new RequestMappingIdentifier(values,
                        requestMethods);
                lock.lock();
                try {
                    requestMappingMetric = requestMappingMetricMap.get(requestMappingIdentifier);
                    // Doing the lookup and the put under one lock means concurrent first requests
                    // to the same mapping create exactly one RequestMappingMetric.
                    if (null == requestMappingMetric) {
                        requestMappingMetric = new RequestMappingMetric(requestMappingIdentifier, metricsRegistry);
                        requestMappingMetricMap.put(requestMappingIdentifier, requestMappingMetric);
                    }
                } finally {
                    lock.unlock();
                }
            }
        }
        return requestMappingMetric;
    }

    private Pair<String, String> findHttpRequestDetails(Optional<HttpServletRequest> optionalHttpServletRequest) {
        if (optionalHttpServletRequest.isPresent()) {
            HttpServletRequest httpServletRequest = optionalHttpServletRequest.get();
            StringBuffer requestUrl = httpServletRequest.getRequestURL();
            String queryString = httpServletRequest.getQueryString();
            // Example: a request URL ending in /items with query string a=1 becomes that URL
            // followed by ?a=1. When the query string is null, the URL is used unchanged.
            String url = queryString != null ? requestUrl.append('?').append(queryString).toString() : requestUrl
                    .toString();
            String method = httpServletRequest.getMethod();
            return ImmutablePair.of(url, method);
        }

        // Used when the request is not HTTP or the handler mapping has not been set.
        return ImmutablePair.of("Unknown", "Unknown");
    }

    /**
     * Response wrapper that remembers the last status code passed to setStatus or to either
     * sendError overload, then forwards the call to the wrapped response.
     */
    private static class StatusExposingServletResponse extends HttpServletResponseWrapper {

        /**
         * Stays 0 until one of the overridden methods runs.
         */
        private int httpStatus;

        public StatusExposingServletResponse(HttpServletResponse response) {
            super(response);
        }

        @Override
        public void sendError(int sc) throws IOException {
            httpStatus = sc;
            super.sendError(sc);
        }

        @Override
        public void sendError(int sc, String msg) throws IOException {
            httpStatus = sc;
            super.sendError(sc, msg);
        }

        @Override
        public void setStatus(int sc) {
            httpStatus = sc;
            super.setStatus(sc);
        }

        /**
         * Returns the code this wrapper recorded, not a status read from the wrapped response.
         */
        public int getStatus() {
            return httpStatus;
        }
    }

}
