/*
 * Counts responses per HTTP status code for one request mapping. The first time a code is seen, a
 * registry counter is created for it; after that, the same counter is incremented. Each counter's
 * name is "[code] - " followed by the reason phrase from HttpStatus, or "Unknown". Its type is the
 * mapping's label, with the given group and scope, which is what the debug view's scope predicate
 * finds. A lock covers the look-up, creation, increment and map insert, so two threads meeting the
 * same new code cannot both build its counter. The concurrent map lets findCounter read without
 * taking the lock.
 */
package com.garnorio.core.metrics.http;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.yammer.metrics.core.Counter;
import com.yammer.metrics.core.MetricName;
import com.yammer.metrics.core.MetricsRegistry;

import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;

public class HttpStatusCodeMetric {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final RequestMappingIdentifier requestMappingIdentifier;

    private final MetricsRegistry metricsRegistry;

    private final String groupName;

    private final String scope;

    private final ReentrantLock lock = new ReentrantLock();

    /**
     * Keyed by boxed status code. Entries are only ever added, never removed.
     */
    private final ConcurrentMap<Integer, Counter> httpStatusCodeCounterMap;

    public HttpStatusCodeMetric(final RequestMappingIdentifier requestMappingIdentifier, final MetricsRegistry metricsRegistry, final String groupName,
            final String scope) {
        Preconditions.checkNotNull(requestMappingIdentifier, "Request mapping identifier must be initialized.");
        Preconditions.checkNotNull(metricsRegistry, "Metrics registry must be initialized.");
        // Scope is not validated and may be null.
        Preconditions.checkArgument(StringUtils.isNotBlank(groupName), "Group name must not be blank.");

        this.requestMappingIdentifier = requestMappingIdentifier;
        this.metricsRegistry = metricsRegistry;
        this.groupName = groupName;
        this.scope = scope;

        httpStatusCodeCounterMap = Maps.newConcurrentMap();
    }

    public void addHttpStatusCode(final int httpStatusCode) {
        final Integer httpStatusCodeInteger = Integer.valueOf(httpStatusCode);
        lock.lock();
        try {
            Counter httpStatusCodeCounter = httpStatusCodeCounterMap.get(httpStatusCodeInteger);
            if (httpStatusCodeCounter != null) {
                httpStatusCodeCounter.inc();
            } else {
                // append status code integer and name
                final StringBuilder metricNameStringBuilder = new StringBuilder();
                // Example: 404 yields "[404] - Not Found", and a code HttpStatus does not know,
                // such as 799, yields "[799] - Unknown".
                metricNameStringBuilder.append('[').append(httpStatusCode).append("] - ");

                final Optional<HttpStatus> optionalHttpStatus = findHttpStatusCode(httpStatusCode);
                if (optionalHttpStatus.isPresent()) {
                    final HttpStatus httpStatus = optionalHttpStatus.get();
                    metricNameStringBuilder.append(httpStatus.getReasonPhrase());
                } else {
                    metricNameStringBuilder.append("Unknown");
                }

                final String requestMappingIdentifierLabel = requestMappingIdentifier.getLabel();
                final String metricName = metricNameStringBuilder.toString();
                final MetricName httpStatusCodeMetricName = new MetricName(groupName, requestMappingIdentifierLabel, metricName, scope);
                // The registry returns the already-registered counter when a metric of this exact
                // name exists, so identifiers with equal labels share one counter.
                httpStatusCodeCounter = metricsRegistry.newCounter(httpStatusCodeMetricName);
                httpStatusCodeCounter.inc();
                httpStatusCodeCounterMap.put(httpStatusCodeInteger, httpStatusCodeCounter);
            }

        } finally {
            // Releasing in finally means an exception from the registry cannot leave the lock held
            // for later requests.
            lock.unlock();
        }
    }

    @VisibleForTesting
    protected Optional<Counter> findCounter(final int httpStatusCode) {
        // The int argument is autoboxed to match the map key. Absent is returned for codes that
        // were never added.
        final Counter counter = httpStatusCodeCounterMap.get(httpStatusCode);
        return Optional.fromNullable(counter);
    }

    private Optional<HttpStatus> findHttpStatusCode(final int httpStatusCode) {
        HttpStatus httpStatus = null;
        try {
            // HttpStatus.valueOf throws IllegalArgumentException for codes outside its enum. That
            // case is logged at debug level and becomes an absent Optional.
            httpStatus = HttpStatus.valueOf(httpStatusCode);
        } catch (final IllegalArgumentException e) {
            logger.debug("Unable to convert HTTP status code to known HTTP status: {}", httpStatusCode);
        }
        return Optional.fromNullable(httpStatus);
    }
}
