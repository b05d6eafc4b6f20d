package com.garnorio.core.metrics;

import com.yammer.metrics.core.MetricName;
import com.yammer.metrics.core.MetricsRegistry;

/**
 * Use a custom metrics registry that uses the namespace as part of the MetricName.
 *
 */
public class NsMetricsRegistry extends MetricsRegistry {
    private final String namespace;

    public NsMetricsRegistry(String namespace) {
        this.namespace = namespace;
    }

    // uses ns slot in MetricName to group things by namespace.
    protected MetricName createName(Class<?> klass, String name, String scope) {
        // Strips one trailing "$" from the simple class name, and puts the namespace in the group
        // slot so that metrics are grouped by namespace.
        return new MetricName(this.namespace, klass.getSimpleName().replaceAll("\\$$", ""), name, scope);
    }
}
