package com.garnorio.core.rest.client.authtoken;

import com.garnorio.core.authtoken.service.IAuthTokenProviderService;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.support.HttpRequestWrapper;

/**
 * Interceptor used by RestClients to set the authToken in the header of http
 * request.
 *
 *
 */
public class AuthorizedTokenInterceptor implements ClientHttpRequestInterceptor {

    private static final AtomicLong LAST_CORRELATION_ID = new AtomicLong();

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final IAuthTokenProviderService authTokenService;

    public AuthorizedTokenInterceptor(final IAuthTokenProviderService authTokenService) {
        this.authTokenService = authTokenService;
    }

    @SuppressWarnings("resource")
    @Override
    public ClientHttpResponse intercept(final HttpRequest request, final byte[] body, final ClientHttpRequestExecution execution) throws IOException {
        // The wrapper gives writable headers while delegating everything else to the original
        // request.
        HttpRequestWrapper requestWrapper = new HttpRequestWrapper(request);
        String authToken = authTokenService.getAuthToken();
        // The token is URL encoded so characters outside the header-safe range survive transport;
        // decode must be applied on the receiving side.
        requestWrapper.getHeaders().add(AuthTokenKey.AUTH_TOKEN_KEY_HTTP_HEADER, AuthTokenUtil.encode(authToken));
        // The correlation id is based on the current time in milliseconds, advanced past the
        // previous id when needed so that each request gets a distinct id.
        long now = LAST_CORRELATION_ID.updateAndGet(last -> Math.max(System.currentTimeMillis(), last + 1));
        requestWrapper.getHeaders().add(AuthTokenKey.CORRELATION_ID_HTTP_HEADER, Long.toString(now));
        logger.debug("Added AuthToken and CorrelationID:'{}' to request", now);
        return execution.execute(requestWrapper, body);
    }
}
