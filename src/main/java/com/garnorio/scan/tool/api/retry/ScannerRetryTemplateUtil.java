/*
 * Builds a new RetryTemplate on each call, pairing the scanner retry policy, limited to four
 * attempts, with exponential backoff that starts at 5 seconds and doubles, so the waits between
 * the four attempts are 5, 10 and then 20 seconds.
 */
package com.garnorio.scan.tool.api.retry;

import org.springframework.retry.backoff.ExponentialBackOffPolicy;
import org.springframework.retry.support.RetryTemplate;

public class ScannerRetryTemplateUtil {
    private static final long INITIAL_INTERVAL = 5000;
    private static final double MULTIPLIER = 2.0;
    private static final int MAX_ATTEMPTS = 4;

    public static RetryTemplate createRetryTemplate() {
        final ExponentialBackOffPolicy backoff = new ExponentialBackOffPolicy();
        backoff.setInitialInterval(INITIAL_INTERVAL);
        backoff.setMultiplier(MULTIPLIER);
        final RetryTemplate retryTemplate = new RetryTemplate();
        retryTemplate.setRetryPolicy(new ScannerRestClientRetryPolicy(MAX_ATTEMPTS));
        retryTemplate.setBackOffPolicy(backoff);

        return retryTemplate;
    }
}
