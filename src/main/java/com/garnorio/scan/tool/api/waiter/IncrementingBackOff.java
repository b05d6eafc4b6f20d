package com.garnorio.scan.tool.api.waiter;

import java.util.concurrent.TimeUnit;

/**
 * An incrementing backOff policy where retries progressively gets to back
 * off with each retry according to the initial delay + (RetryIndex *
 * DeltaDelay)
 */
public class IncrementingBackOff<T> implements IBackOff<T> {

	private final long initialDelay;

	private final long increment;

	public IncrementingBackOff(long initialDelay, long increment, TimeUnit timeUnit) {
		this.initialDelay = timeUnit.toMillis(initialDelay);
		this.increment = timeUnit.toMillis(increment);
	}

	@Override
	public long getWaitTime(IRunContext<T> runContext) {
		// Delay is initial + increment * (runs - 1), with the added part capped at 12 hours; e.g.
		// 1000, 500, run 3 gives 2000 ms. Run 1 waits only the initial delay.
		return Math.max(initialDelay + Math.min(increment * (runContext.getNumberOfRuns() - 1), TimeUnit.HOURS.toMillis(12)), 0);
	}

}
