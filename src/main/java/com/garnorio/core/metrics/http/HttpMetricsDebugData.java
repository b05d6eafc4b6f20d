/*
 * Builds the text lines of a debug page about HTTP metrics from a shared metrics registry. Each
 * call reads the registry twice, through two predicates. The first pass finds the active-request
 * counter and prints its count. The second finds everything in the request-mapping scope and turns
 * it into a formatted table, feeding each timer into a fresh HttpMetricSummary along the way. The
 * output order is the active-request lines, a blank line, the summary lines, a blank line, then
 * the table. No state is kept between calls apart from the registry reference.
 */
package com.garnorio.core.metrics.http;

import com.garnorio.core.debug.AbstractDebugData;
import com.garnorio.core.debug.SimpleTableFormatter;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.yammer.metrics.core.Counter;
import com.yammer.metrics.core.Metric;
import com.yammer.metrics.core.MetricName;
import com.yammer.metrics.core.MetricPredicate;
import com.yammer.metrics.core.MetricsRegistry;
import com.yammer.metrics.core.Timer;
import com.yammer.metrics.stats.Snapshot;

import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

public class HttpMetricsDebugData extends AbstractDebugData {

    /**
     * Matches on group and name only; scope and metric type are not checked here, so the caller
     * filters counters with isCounter.
     */
    private static final MetricPredicate HUB_NUMBER_OF_ACTIVE_HTTP_REQUESTS_METRIC_PREDICATE = new MetricPredicate() {
        @Override
        public boolean matches(final MetricName metricName, final Metric metric) {
            boolean result = false;
            final String group = metricName.getGroup();
            final String name = metricName.getName();
            // Guava's Objects.equal tolerates a null group or name without throwing.
            result = Objects.equal(HttpMetricConstants.BLACKDUCK_HUB_HTTP_REQUEST_GROUP_NAME, group)
                    && Objects.equal(HttpMetricConstants.NUMBER_OF_ACTIVE_HTTP_REQUESTS, name);
            return result;
        }
    };

    /**
     * Matching on group and scope picks up both the response timers and the status-code counters
     * that are registered under the request-mapping scope.
     */
    private static final MetricPredicate HUB_REQUEST_MAPPING_METRIC_PREDICATE = new MetricPredicate() {
        @Override
        public boolean matches(final MetricName metricName, final Metric metric) {
            boolean result = false;
            final String group = metricName.getGroup();
            final String scope = metricName.getScope();
            result = Objects.equal(HttpMetricConstants.BLACKDUCK_HUB_HTTP_REQUEST_GROUP_NAME, group)
                    && Objects.equal(HttpMetricConstants.BLACKDUCK_HUB_REQUEST_MAPPING_SCOPE, scope);
            return result;
        }
    };

    /**
     * Eleven headers; counter rows supply only the first two cells and label rows only the first.
     */
    private static final String[] COLUMN_NAMES = {
        "Metric", "Count", "1-min rate", "5-min rate", "15-min rate", "Min (ms)", "Max (ms)", "Mean (ms)",
        "Median (ms)", "75th% (ms)", "99th% (ms)"
    };

    private final MetricsRegistry metricsRegistry;

    public HttpMetricsDebugData(final MetricsRegistry metricsRegistry) {
        super("http-metrics", "HTTP Metrics", "HTTP-related metrics");
        this.metricsRegistry = metricsRegistry;
    }

    @Override
    protected List<String> getDebugContent() {
        final ImmutableList.Builder<String> builder = ImmutableList.builder();
        // When no counter matches, this list is empty and the output begins with the blank line.
        final List<String> numberOfActiveHttpRequestsMetric = findNumberOfActiveHttpRequestsMetric();
        builder.addAll(numberOfActiveHttpRequestsMetric);
        builder.add("");
        // The summary lines always appear, showing "N/A" entries when no timer matched.
        final Pair<HttpMetricSummary, List<String>> hubRequestMappingMetricPair = findHubRequestMappingMetrics();

        final HttpMetricSummary httpMetricSummary = hubRequestMappingMetricPair.getLeft();
        builder.addAll(httpMetricSummary.generateContentList());
        builder.add("");

        final List<String> hubRequestMappingMetrics = hubRequestMappingMetricPair.getRight();
        builder.addAll(hubRequestMappingMetrics);

        return builder.build();
    }

    private List<String> findNumberOfActiveHttpRequestsMetric() {
        final List<String> contents = Lists.newArrayList();
        final SortedMap<String, SortedMap<MetricName, Metric>> hubHttpMetricsMap = metricsRegistry.groupedMetrics(HUB_NUMBER_OF_ACTIVE_HTTP_REQUESTS_METRIC_PREDICATE);
        // Both map levels come back sorted from the registry, so the lines appear in a stable
        // order.
        for (final Map.Entry<String, SortedMap<MetricName, Metric>> metricMapEntry : hubHttpMetricsMap.entrySet()) {
            final SortedMap<MetricName, Metric> metricMap = metricMapEntry.getValue();
            for (final Map.Entry<MetricName, Metric> metricEntry : metricMap.entrySet()) {
                final Metric metric = metricEntry.getValue();
                // A metric with the matching name that is not a counter is skipped silently.
                if (isCounter(metric)) {
                    final Counter counter = (Counter) metric;
                    final long count = counter.count();
                    contents.add("Number of active requests: " + count);
                }
            }
        }
        return contents;
    }

    private Pair<HttpMetricSummary, List<String>> findHubRequestMappingMetrics() {
        final HttpMetricSummary httpMetricSummary = new HttpMetricSummary();

        final SortedMap<String, SortedMap<MetricName, Metric>> hubHttpMetricsMap = metricsRegistry.groupedMetrics(HUB_REQUEST_MAPPING_METRIC_PREDICATE);

        final List<Object[]> tableContents = Lists.newArrayList();

        // Each group gets a header row with the request mapping label, followed by one row per counter or timer
        for (final Map.Entry<String, SortedMap<MetricName, Metric>> metricMapEntry : hubHttpMetricsMap.entrySet()) {
            // Reset for each outer group so the header row is emitted once, on the group's first
            // counter or timer. The header text is the metric type, which these metric classes set
            // to the request-mapping label.
            String metricLabel = null;
            final SortedMap<MetricName, Metric> metricMap = metricMapEntry.getValue();
            for (final Map.Entry<MetricName, Metric> metricEntry : metricMap.entrySet()) {
                final Metric metric = metricEntry.getValue();
                if (isCounter(metric)) {
                    final Counter counter = (Counter) metric;

                    final MetricName metricName = metricEntry.getKey();
                    if (null == metricLabel) {
                        metricLabel = metricName.getType();
                        tableContents.add(new Object[] {
                            metricLabel
                        });
                    }
                    final String name = metricName.getName();
                    // The " * " prefix indents metric rows beneath their header row.
                    final String[] metricArray = parseCounterForTable(" * " + name, counter);
                    tableContents.add(metricArray);
                } else if (isTimer(metric)) {
                    final Timer timer = (Timer) metric;

                    final MetricName metricName = metricEntry.getKey();
                    if (null == metricLabel) {
                        metricLabel = metricName.getType();
                        tableContents.add(new Object[] {
                            metricLabel
                        });
                    }
                    final String name = metricName.getName();
                    final String[] metricArray = parseTimerForTable(" * " + name, timer);
                    tableContents.add(metricArray);

                    // The summary is keyed by the group's label rather than the metric name. Only
                    // timers feed it; counters appear in the table alone.
                    httpMetricSummary.summarize(metricLabel, timer);
                }
            }
        }

        final ImmutableList.Builder<String> builder = ImmutableList.builder();
        // With nothing matched, both the table and its leading blank line are left out, so the
        // right-hand list is empty.
        if (!tableContents.isEmpty()) {
            builder.add("");
            final List<String> tableList = SimpleTableFormatter.formatRows(COLUMN_NAMES, tableContents);
            builder.addAll(tableList);
        }

        final List<String> contents = builder.build();
        // Summary and table are built in one pass but returned separately, so the caller can place
        // the summary above the table.
        return ImmutablePair.of(httpMetricSummary, contents);
    }

    private String[] parseCounterForTable(final String name, final Counter counter) {
        final long count = counter.count();
        return new String[] {
            name, String.valueOf(count)
        };
    }

    private String[] parseTimerForTable(final String name, final Timer timer) {
        // Median and percentiles are read from one snapshot of the timer's sample, while count,
        // rates, min, max and mean come straight from the timer.
        final Snapshot snapshot = timer.getSnapshot();
        return new String[] {
            name, String.valueOf(timer.count()), dbl(timer.oneMinuteRate()), dbl(timer.fiveMinuteRate()),
            dbl(timer.fifteenMinuteRate()), dbl(timer.min()), dbl(timer.max()), dbl(timer.mean()),

            dbl(snapshot.getMedian()), dbl(snapshot.get75thPercentile()), dbl(snapshot.get99thPercentile())
        };
    }

    /**
     * One decimal place, e.g. 12.345 becomes "12.3".
     */
    private String dbl(final double d) {
        return String.format("%.1f", d);
    }

    private boolean isCounter(final Metric metric) {
        return metric instanceof Counter;
    }

    private boolean isTimer(final Metric metric) {
        return metric instanceof Timer;
    }
}
