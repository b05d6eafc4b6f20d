/*
 * Records one attempt of a Waiter run whose callable returned normally, holding the returned
 * value, the 1-based attempt number and the time since the first attempt began. The exception is
 * always empty. The next wait comes from the back-off policy, which receives this context.
 */
package com.garnorio.scan.tool.api.waiter;

import com.google.common.base.MoreObjects;

import java.time.Duration;
import java.util.Objects;
import java.util.Optional;

/**
 * Run result where result is present (even if null).
 */
public class ResultingRunContext<T> implements IRunContext<T> {

	private final T result;

	private final int noOfRuns;

	private final Duration timeElapsed;

	private final IBackOff<T> backOff;

	public ResultingRunContext(T result, int noOfRuns, Duration timeElapsed, IBackOff<T> backOff) {
		this.result = result;
		this.noOfRuns = noOfRuns;
		this.timeElapsed = timeElapsed;
		this.backOff = backOff;
	}

	@Override
	public boolean hasResult() {
		return true;
	}

	@Override
	public boolean hasException() {
		return false;
	}

	@Override
	public Optional<T> getResult() {
		// A null return still counts as a result for hasResult, but here it gives an empty
		// Optional, so result predicates never see it.
		return Optional.ofNullable(result);
	}

	@Override
	public Optional<Throwable> getException() {
		return Optional.empty();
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
	 * The back-off policy is left out of equality and hashing; only result, run count and elapsed
	 * time are compared.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		ResultingRunContext<?> that = (ResultingRunContext<?>) o;
		return noOfRuns == that.noOfRuns &&
				Objects.equals(timeElapsed, that.timeElapsed) &&
				Objects.equals(result, that.result);
	}

	@Override
	public int hashCode() {
		return Objects.hash(result, noOfRuns, timeElapsed);
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.omitNullValues()
				.add("result", result)
				.add("noOfRuns", noOfRuns)
				.add("timeElapsed", timeElapsed)
				.toString();
	}

}
