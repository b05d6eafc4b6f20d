/*
 * Collects wait predicates, one back-off policy, stop predicates and listeners, then assembles a
 * Waiter from them. Repeated wait calls or stop calls are combined with logical OR, so any one
 * matching predicate retries or stops. build requires at least one stop predicate and fills in
 * defaults for the rest.
 */
package com.garnorio.scan.tool.api.waiter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * Builder utility to configure and create a {@link Waiter} instance.
 */
public final class WaiterBuilder<V> {

	/**
	 * This same list object is handed to the Waiter, so listeners added after build also reach
	 * that Waiter.
	 */
	private final List<IRunListener<V>> listeners = new ArrayList<>();

	private Predicate<IRunContext<V>> waitConditions;

	private IBackOff<V> backOff;

	private Predicate<IRunContext<V>> stopConditions;

	private WaiterBuilder() {
	}

	public static <V> WaiterBuilder<V> newBuilder() {
		return new WaiterBuilder<>();
	}

	public WaiterBuilder<V> waitIfResult(Predicate<V> resultingPredicate) {
		Objects.requireNonNull(resultingPredicate, "resultingPredicate may not be null");
		// The value predicate is wrapped so it tests run contexts; ResultingCondition decides what
		// null or thrown outcomes give.
		waitConditions = waitConditions == null ? new ResultingCondition<>(resultingPredicate) : waitConditions.or(new ResultingCondition<>(resultingPredicate));
		return this;
	}

	public WaiterBuilder<V> waitIfExceptionOfType(Class<? extends Throwable> exceptionClass) {
		Objects.requireNonNull(exceptionClass, "exceptionClass may not be null");
		// isAssignableFrom also matches subclasses, so IOException.class matches
		// FileNotFoundException too.
		Predicate<Throwable> throwablePredicate = throwable -> exceptionClass.isAssignableFrom(throwable.getClass());
		waitConditions = waitConditions == null ? new ExceptionCondition<>(throwablePredicate) : waitConditions.or(new ExceptionCondition<>(throwablePredicate));
		return this;
	}

	public WaiterBuilder<V> waitIfException(Predicate<Throwable> throwablePredicate) {
		Objects.requireNonNull(throwablePredicate, "exceptionPredicate may not be null");
		waitConditions = waitConditions == null ? new ExceptionCondition<>(throwablePredicate) : waitConditions.or(new ExceptionCondition<>(throwablePredicate));
		return this;
	}

	public WaiterBuilder<V> withIncrementalBackOff(long initialDelay, long increment, TimeUnit timeUnit) {
		// Only one back-off policy may be set; a second call fails instead of replacing it.
		if (backOff != null) {
			throw new IllegalStateException("a backOff policy has already been set");
		}
		if (initialDelay < 0) {
			throw new IllegalArgumentException("initialDelay must be greater than 0");
		}
		if (increment < 1) {
			throw new IllegalArgumentException("increment must be greater than or equal to 1");
		}

		// The wait grows linearly with the run number: an initialDelay of 1 s and an increment of
		// 2 s give 1000 ms after run 1 and 5000 ms after run 3.
		backOff = new IncrementingBackOff<>(initialDelay, increment, timeUnit);
		return this;
	}

	public WaiterBuilder<V> stopIf(Predicate<IRunContext<V>> stopCondition) {
		Objects.requireNonNull(stopCondition, "stopCondition may not be null");
		stopConditions = stopConditions == null ? new StopIfCondition<>(stopCondition) : stopConditions.or(new StopIfCondition<>(stopCondition));
		return this;
	}

	public WaiterBuilder<V> stopAfterFixedTime(long delay, TimeUnit timeUnit) {
		if (delay < 0) {
			throw new IllegalArgumentException("delay must be greater than 0");
		}
		Objects.requireNonNull(timeUnit, "timeUnit may not be null");
		// The context's elapsed time, which includes earlier sleeps, is compared with the delay
		// converted to milliseconds.
		stopConditions = stopConditions == null ? new StopAfterCondition<>(delay, timeUnit) : stopConditions.or(new StopAfterCondition<>(delay, timeUnit));
		return this;
	}

	public WaiterBuilder<V> withListener(IRunListener<V> listener) {
		Objects.requireNonNull(listener, "runListener may not be null");
		listeners.add(listener);
		return this;
	}

	public Waiter<V> build() {
		// Building fails with NullPointerException when no stop predicate was added.
		Objects.requireNonNull(stopConditions, "waiter should be configured with a stop strategy/policy");
		// With no wait predicate nothing matches, so the callable runs once and its value or
		// exception passes straight through.
		waitConditions = waitConditions == null ? runContext -> false : waitConditions;
		// The default policy retries at once, with no sleep.
		backOff = backOff == null ? new NoBackOff<>() : backOff;
		return new Waiter<>(waitConditions, backOff, stopConditions, listeners);
	}

	private final static class ResultingCondition<V> implements Predicate<IRunContext<V>> {

		Predicate<V> condition;

		public ResultingCondition(Predicate<V> condition) {
			this.condition = condition;
		}

		@Override
		public boolean test(IRunContext<V> runContext) {
			// A null result maps to an empty Optional, and an exception context has no result, so
			// both cases yield false.
			return runContext.getResult().map(result -> condition.test(result)).orElse(false);
		}

	}

	private final static class ExceptionCondition<V> implements Predicate<IRunContext<V>> {

		Predicate<Throwable> condition;

		public ExceptionCondition(Predicate<Throwable> condition) {
			this.condition = condition;
		}

		@Override
		public boolean test(IRunContext<V> runContext) {
			// Only exception contexts can match; a returned value yields false.
			return runContext.getException().map(result -> condition.test(result)).orElse(false);
		}

	}

	private final static class StopIfCondition<V> implements Predicate<IRunContext<V>> {

		Predicate<IRunContext<V>> condition;

		public StopIfCondition(Predicate<IRunContext<V>> condition) {
			this.condition = condition;
		}

		@Override
		public boolean test(IRunContext<V> runContext) {
			return condition.test(runContext);
		}

	}

	private final static class StopAfterCondition<V> implements Predicate<IRunContext<V>> {

		private final long delay;

		public StopAfterCondition(long delay, TimeUnit timeUnit) {
			this.delay = timeUnit.toMillis(delay);
		}

		@Override
		public boolean test(IRunContext<V> runContext) {
			// The check is inclusive: a 5-second limit stops at exactly 5000 ms elapsed.
			return runContext.getTimeElapsed().toMillis() >= delay;
		}

	}

}
