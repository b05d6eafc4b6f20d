/*
 * Spring Retry policy that keeps retrying after a ResourceAccessException while the retry count
 * stays below the limit, logging each such check. All other cases go to SimpleRetryPolicy, which
 * is built with the same limit and no retryable exception types.
 */
package com.garnorio.scan.tool.api.retry;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.retry.RetryContext;
import org.springframework.retry.policy.SimpleRetryPolicy;
import org.springframework.web.client.ResourceAccessException;

public class ScannerRestClientRetryPolicy extends SimpleRetryPolicy {
    private static final long serialVersionUID = 1L;
    private static final Logger logger = LoggerFactory.getLogger(ScannerRestClientRetryPolicy.class);
    private int maxAttempts;

    public ScannerRestClientRetryPolicy(final int maxAttempts) {
        super(maxAttempts, new HashMap<>());
        this.maxAttempts = maxAttempts;
    }

    @Override
    public boolean canRetry(final RetryContext context) {
        final int retryCount = context.getRetryCount();
        final Throwable lastThrowable = context.getLastThrowable();
        if (lastThrowable instanceof ResourceAccessException) {
            logger.info("Retrying on ResourceAccessException, attempt {}", retryCount);
            // The count is 1 after the first failure, so with a limit of 4 the fourth failure ends
            // the retries, giving four attempts in all.
            return retryCount < maxAttempts;
        } else {
            return super.canRetry(context);
        }
    }

}
