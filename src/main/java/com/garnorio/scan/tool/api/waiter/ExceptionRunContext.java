/*
 * Records one failed attempt of a Waiter run: the thrown Throwable, the 1-based attempt number and
 * the time since the first attempt began. Its result is always empty. The next wait comes from the
 * back-off policy given at construction, which receives this context so it can read the run count.
 */
package com.garnorio.scan.tool.api.waiter;

import com.google.common.base.MoreObjects;

import java.time.Duration;
import java.util.Objects;
import java.util.Optional;

/**
 * Run result where exception is present.
 */
public class ExceptionRunContext<T> implements IRunContext<T> {

	private final Throwable exception;

	private final int noOfRuns;

	private final Duration timeElapsed;

	private final IBackOff<T> backOff;

	public ExceptionRunContext(Throwable exception, int noOfRuns, Duration timeElapsed, IBackOff<T> backOff) {
		this.exception = exception;
		this.noOfRuns = noOfRuns;
		this.timeElapsed = timeElapsed;
		this.backOff = backOff;
	}

	@Override
	public boolean hasResult() {
		return false;
	}

	@Override
	public boolean hasException() {
		return true;
	}

	@Override
	public Optional<T> getResult() {
		return Optional.empty();
	}

	@Override
	public Optional<Throwable> getException() {
		// This uses ofNullable, so a null exception gives an empty Optional even though
		// hasException still reports true.
		return Optional.ofNullable(exception);
	}

	@Override
	public int getNumberOfRuns() {
		return noOfRuns;
	}

	@Override
	public Duration getTimeElapsed() {
		return timeElapsed;
	}

	@Override
	public long getNextWaitTime() {
		return backOff.getWaitTime(this);
	}

	/**
	 * Equality and hashing use only the exception, run count and elapsed time; the back-off policy
	 * takes no part.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		ExceptionRunContext<?> that = (ExceptionRunContext<?>) o;
		return noOfRuns == that.noOfRuns &&
				Objects.equals(timeElapsed, that.timeElapsed) &&
				Objects.equals(exception, that.exception);
	}

	@Override
	public int hashCode() {
		return Objects.hash(exception, noOfRuns, timeElapsed);
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.omitNullValues()
				.add("exception", exception)
				.add("noOfRuns", noOfRuns)
				.add("timeElapsed", timeElapsed)
				.toString();
	}

}
