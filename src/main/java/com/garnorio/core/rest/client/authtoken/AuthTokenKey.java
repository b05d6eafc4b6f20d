package com.garnorio.core.rest.client.authtoken;

/**
 * Simple interface for the http header used by the client and all auth-api.
 *
 *
 */
public interface AuthTokenKey {

    /**
     * Constant to hold the header key name
     */
    public static final String AUTH_TOKEN_KEY_HTTP_HEADER = "X-BDS-AuthToken";

    /**
     * Constant to hold the param name
     */
    public static final String AUTH_TOKEN_KEY_PARAM = "authToken";

    /**
     * Constant to hold the correlation id header key name
     */
    public static final String CORRELATION_ID_HTTP_HEADER = "X-BDS-CorrelationID";

    /**
     * Constant to hold the param name
     */
    public static final String CORRELATION_ID_PARAM = "correlationId";
}
