/*
 * Holds the group, scope and name strings that the request timers and status-code counters are
 * registered under, and that the debug view's filters match on.
 */
package com.garnorio.core.metrics.http;

public final class HttpMetricConstants {
    public final static String BLACKDUCK_HUB_REQUEST_MAPPING_SCOPE = "blackduck.hub.request.mapping";

    public final static String BLACKDUCK_HUB_HTTP_REQUEST_GROUP_NAME = "blackduck.hub.http.request";

    public final static String NUMBER_OF_ACTIVE_HTTP_REQUESTS = "Number of active HTTP requests";

    public final static String HTTP_RESPONSES_NAME = "HTTP response summary";

    private HttpMetricConstants() {
    }
}
