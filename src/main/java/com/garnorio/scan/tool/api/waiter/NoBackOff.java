package com.garnorio.scan.tool.api.waiter;

/**
 * A backOff policy that never waits.
 */
public class NoBackOff<T> implements IBackOff<T> {

	/**
	 * Default when no back-off is configured, so runs repeat with no pause.
	 */
	@Override
	public long getWaitTime(IRunContext<T> runContext) {
		return 0;
	}

}
