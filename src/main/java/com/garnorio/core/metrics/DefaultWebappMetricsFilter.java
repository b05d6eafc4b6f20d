/*
 * Builds a meter name for each HTTP status code that the web metrics filter counts, keyed by the
 * numeric code. It passes the registry and the slow-response threshold property unchanged to the
 * base filter.
 */
package com.garnorio.core.metrics;

import com.garnorio.core.properties.api.Property;
import com.yammer.metrics.core.MetricsRegistry;

import java.util.HashMap;
import java.util.Map;

import org.springframework.http.HttpStatus;

/**
 * Extend per servlet spec and provide registered meter names based on the status codes we care to count.
 *
 * @see WebappMetricsFilter
 */
public class DefaultWebappMetricsFilter extends WebappMetricsFilter {
    private static final String NAME_PREFIX = "responseCodes.";

    public DefaultWebappMetricsFilter(MetricsRegistry registry, Property<Long> httpResponseDurationThresholdProperty) {
        super(registry, httpResponseDurationThresholdProperty);
    }

    /**
     * Only the nine statuses listed here get a name, and each numeric code is a distinct key, so a
     * response's integer status looks up its meter name directly.
     */
    private static Map<Integer, String> createMeterNamesByStatusCode() {
        Map<Integer, String> meterNamesByStatusCode = new HashMap<Integer, String>(6);
        addStatus(meterNamesByStatusCode, HttpStatus.OK);
        addStatus(meterNamesByStatusCode, HttpStatus.CREATED);
        addStatus(meterNamesByStatusCode, HttpStatus.NO_CONTENT);
        addStatus(meterNamesByStatusCode, HttpStatus.BAD_REQUEST);
        addStatus(meterNamesByStatusCode, HttpStatus.UNAUTHORIZED);
        addStatus(meterNamesByStatusCode, HttpStatus.FORBIDDEN);
        addStatus(meterNamesByStatusCode, HttpStatus.NOT_FOUND);
        addStatus(meterNamesByStatusCode, HttpStatus.PRECONDITION_FAILED);
        addStatus(meterNamesByStatusCode, HttpStatus.INTERNAL_SERVER_ERROR);
        return meterNamesByStatusCode;
    }

    private static void addStatus(Map<Integer, String> meterNamesByStatusCode, HttpStatus status) {
        // Names are built from the prefix, the number and the enum name, so 404 becomes
        // "responseCodes.404.NOT_FOUND".
        meterNamesByStatusCode.put(status.value(), NAME_PREFIX + status.value() + "." + status.name());
    }
}
