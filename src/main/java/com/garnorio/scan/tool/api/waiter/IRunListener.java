package com.garnorio.scan.tool.api.waiter;

/**
 * Gives information to listeners after each run during the wait process.
 *
 */
public interface IRunListener<T> {

	/**
	 * Called only for runs that matched a wait condition, before the stop check.
	 */
	void onExecute(IRunContext<T> runContext);

}
