/*
 * Pairs a response timer with a per-status-code counter set for one request mapping. Both are
 * registered under the shared group, the mapping's label and the request-mapping scope, which is
 * what the debug view reads. Callers start timing with time() and stop the returned context, then
 * report the response code through addHttpStatusCode.
 */
package com.garnorio.core.metrics.http;

import com.google.common.base.Preconditions;
import com.yammer.metrics.core.MetricName;
import com.yammer.metrics.core.MetricsRegistry;
import com.yammer.metrics.core.Timer;
import com.yammer.metrics.core.TimerContext;

import java.util.concurrent.TimeUnit;

public class RequestMappingMetric {
    private final HttpStatusCodeMetric httpStatusCodeMetric;

    private final Timer timer;

    public RequestMappingMetric(final RequestMappingIdentifier requestMappingIdentifier, final MetricsRegistry metricsRegistry) {
        Preconditions.checkNotNull(requestMappingIdentifier, "Request mapping identifier must be initialized.");
        Preconditions.checkNotNull(metricsRegistry, "Metrics registry must be initialized.");

        httpStatusCodeMetric = new HttpStatusCodeMetric(requestMappingIdentifier, metricsRegistry, HttpMetricConstants.BLACKDUCK_HUB_HTTP_REQUEST_GROUP_NAME,
                HttpMetricConstants.BLACKDUCK_HUB_REQUEST_MAPPING_SCOPE);

        final String requestMappingIdentifierLabel = requestMappingIdentifier.getLabel();
        final MetricName timerMetricName = new MetricName(HttpMetricConstants.BLACKDUCK_HUB_HTTP_REQUEST_GROUP_NAME, requestMappingIdentifierLabel,
                HttpMetricConstants.HTTP_RESPONSES_NAME,
                HttpMetricConstants.BLACKDUCK_HUB_REQUEST_MAPPING_SCOPE);
        // Durations are recorded in milliseconds and rates per second, matching the "(ms)" and
        // "requests/s" headings used in the debug output.
        timer = metricsRegistry.newTimer(timerMetricName, TimeUnit.MILLISECONDS, TimeUnit.SECONDS);
    }

    /**
     * Each call starts an independent context; no duration is recorded until that context is
     * stopped.
     */
    public TimerContext time() {
        return timer.time();
    }

    public void addHttpStatusCode(final int httpStatusCode) {
        httpStatusCodeMetric.addHttpStatusCode(httpStatusCode);
    }

}
