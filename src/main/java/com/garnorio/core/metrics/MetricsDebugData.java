/*
 * Produces the "metrics" debug page as a list of text lines. getDebugContent runs all health
 * checks into a table, then walks the registry's metrics group by group and turns each metric into
 * one row through metric(). Last, it appends the plain-text report that ConsoleReporter writes for
 * the same registry.
 */
package com.garnorio.core.metrics;

import com.garnorio.core.debug.AbstractDebugData;
import com.garnorio.core.debug.SimpleTableFormatter;
import com.google.common.collect.Lists;
import com.yammer.metrics.core.Counter;
import com.yammer.metrics.core.Gauge;
import com.yammer.metrics.core.HealthCheck;
import com.yammer.metrics.core.HealthCheckRegistry;
import com.yammer.metrics.core.Meter;
import com.yammer.metrics.core.Metric;
import com.yammer.metrics.core.MetricName;
import com.yammer.metrics.core.MetricPredicate;
import com.yammer.metrics.core.MetricsRegistry;
import com.yammer.metrics.core.Timer;
import com.yammer.metrics.reporting.ConsoleReporter;
import com.yammer.metrics.stats.Snapshot;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

public class MetricsDebugData extends AbstractDebugData {
    private static final String[] HEALTH_COLUMN_NAMES = { "Name", "Healthy", "Message", "Error" };
    private static final String[] COLUMN_NAMES = { "Metric", "count", "1-min rate", "5-min rate", "15-min rate", "min", "max", "mean", "median", "75%", "99%" };

    private final HealthCheckRegistry healthCheckRegistry;
    private final MetricsRegistry metricsRegistry;

    public MetricsDebugData(HealthCheckRegistry healthCheckRegistry, MetricsRegistry metricsRegistry) {
        super("metrics", "Metrics Data", "information on runtime metrics");
        this.healthCheckRegistry = healthCheckRegistry;
        this.metricsRegistry = metricsRegistry;
    }

    private List<String> getHealthCheck() {
        List<Object[]> data = Lists.newArrayList();
        // Health checks run again each time this content is built, and the results are not cached
        // here.
        final Map<String, HealthCheck.Result> results = this.healthCheckRegistry.runHealthChecks();
        for (final Map.Entry<String, HealthCheck.Result> item : results.entrySet()) {
            data.add(new Object[] { item.getKey(), item.getValue().isHealthy(), item.getValue().getMessage(), item.getValue().getError() });
        }
        final List<String> list = Lists.newArrayList();
        list.add("= HealthCheck =");
        list.addAll(SimpleTableFormatter.formatRows(HEALTH_COLUMN_NAMES, data));
        list.add("");
        return list;
    }

    private String getConsoleReport() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Autoflush is on and output goes to memory, so the report lands in baos instead of on
            // the console. Decoding with the same charset keeps non-ASCII names intact.
            PrintStream ps = new PrintStream(baos, true, "UTF-8");
            ConsoleReporter reporter = new ConsoleReporter(this.metricsRegistry, ps, MetricPredicate.ALL);
            reporter.run();
            return baos.toString("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "UTF-8 not supported";
        }
    }

    @Override
    protected List<String> getDebugContent() {
        List<String> list = Lists.newArrayList();
        list.add("");
        list.addAll(getHealthCheck());

        // count tallies metrics, not group header rows: one group holding three metrics gives four
        // table rows and "#entries: 3".
        int count = 0;
        List<Object[]> data = Lists.newArrayList();
        Map<String, SortedMap<MetricName, Metric>> groups = this.metricsRegistry.groupedMetrics();
        for (final Map.Entry<String, SortedMap<MetricName, Metric>> item : groups.entrySet()) {
            // A group header row has a single cell, so the formatter receives rows of different
            // lengths.
            data.add(new Object[] { item.getKey() });
            for (final Map.Entry<MetricName, Metric> entry : item.getValue().entrySet()) {
                data.add(metric("- " + entry.getKey().getName(), entry.getValue()));
                count++;
            }
        }
        list.add("#entries: " + count);
        list.add("");
        list.addAll(SimpleTableFormatter.formatRows(COLUMN_NAMES, data));
        list.add("");
        list.add("= Report =");
        String report = getConsoleReport();
        // Splitting on "\n" turns the multi-line report into one list entry per line.
        String[] split = report.split("\n");
        list.addAll(Arrays.asList(split));
        return list;
    }

    private String dbl(double d) {
        // Formats to one decimal place in the default locale, so 3.14159 becomes "3.1".
        return String.format("%.1f", d);
    }

    /**
     * Each row is only as wide as its metric type needs. Counters and gauges fill 2 of the 11
     * columns, meters 5 and timers all 11, in the order of COLUMN_NAMES. Any other metric is shown
     * through its toString.
     */
    private String[] metric(String name, Metric metric) {
        if (metric instanceof Counter) {
            Counter m = (Counter) metric;
            return new String[] { name, String.valueOf(m.count()) };
        }
        if (metric instanceof Gauge) {
            return new String[] { name, String.valueOf(((Gauge<?>) metric).value()) };
        }
        if (metric instanceof Meter) {
            Meter m = (Meter) metric;
            return new String[] { name, String.valueOf(m.count()), dbl(m.oneMinuteRate()), dbl(m.fiveMinuteRate()), dbl(m.fifteenMinuteRate()), };
        }
        if (metric instanceof Timer) {
            Timer m = (Timer) metric;
            Snapshot snapshot = m.getSnapshot();

            // Min, max and mean come from the timer itself, while the median and percentiles come
            // from the single snapshot taken above.
            return new String[] { name, String.valueOf(m.count()), dbl(m.oneMinuteRate()), dbl(m.fiveMinuteRate()), dbl(m.fifteenMinuteRate()), dbl(m.min()), dbl(m.max()),
                    dbl(m.mean()), dbl(snapshot.getMedian()), dbl(snapshot.get75thPercentile()), dbl(snapshot.get99thPercentile()), };
        }
        return new String[] { name, String.valueOf(metric), };
    }
}
