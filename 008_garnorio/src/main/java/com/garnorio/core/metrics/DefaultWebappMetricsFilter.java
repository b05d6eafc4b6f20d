package com.garnorio.core.metrics;

import com.garnorio.core.properties.api.Property;
import com.yammer.metrics.core.MetricsRegistry;

/**
 * The webapp metrics filter as DefaultMetricsConfig sets it up; the status codes are counted per
 * request mapping by WebappMetricsFilter.
 *
 * @see WebappMetricsFilter
 */
public class DefaultWebappMetricsFilter extends WebappMetricsFilter {

    public DefaultWebappMetricsFilter(MetricsRegistry registry, Property<Long> httpResponseDurationThresholdProperty) {
        super(registry, httpResponseDurationThresholdProperty);
    }
}
