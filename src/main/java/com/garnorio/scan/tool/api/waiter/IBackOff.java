package com.garnorio.scan.tool.api.waiter;

/**
 * Policy deciding how long the waiter sleeps between runs.
 */
public interface IBackOff<T> {

	/**
	 * @return the time to wait (in milliseconds)
	 */
	long getWaitTime(IRunContext<T> runContext);

}
