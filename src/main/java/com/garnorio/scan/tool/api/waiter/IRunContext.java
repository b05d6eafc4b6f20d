package com.garnorio.scan.tool.api.waiter;

import java.time.Duration;
import java.util.Optional;

/**
 * Holds the phases of the wait process.
 *
 * @param <T>
 *            the class of the result
 */
public interface IRunContext<T> {

	/**
	 * Exactly one of hasResult and hasException is true for the shown implementations.
	 */
	boolean hasResult();

	boolean hasException();

	Optional<T> getResult();

	Optional<Throwable> getException();

	int getNumberOfRuns();

	Duration getTimeElapsed();

	/**
	 * In milliseconds, as produced by the back-off policy.
	 */
	long getNextWaitTime();

}
