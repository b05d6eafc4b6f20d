/*
 * Calls a callable repeatedly while its outcome matches the wait predicate. Each attempt, whether
 * it returns or throws, becomes a run context. A matching context goes to every listener in list
 * order, then to the stop predicate, and then to a back-off sleep before the next attempt. A
 * non-matching context ends the loop by returning the value or rethrowing what was thrown.
 */
package com.garnorio.scan.tool.api.waiter;

import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

/**
 * A waiter class that can be used to execute the waiting algorithm and logic.
 */
public final class Waiter<V> {

	private final Predicate<IRunContext<V>> waitConditions;

	private final IBackOff<V> backOff;

	private final Predicate<IRunContext<V>> stopConditions;

	private final List<IRunListener<V>> runListeners;

	Waiter(Predicate<IRunContext<V>> waitConditions, IBackOff<V> backOff, Predicate<IRunContext<V>> stopConditions, List<IRunListener<V>> runListeners) {
		this.waitConditions = Objects.requireNonNull(waitConditions, "waitCondition may not be null");
		this.backOff = Objects.requireNonNull(backOff, "backOffPolicy may not be null");
		this.stopConditions = Objects.requireNonNull(stopConditions, "stopCondition may not be null");
		this.runListeners = Objects.requireNonNull(runListeners, "runListeners may not be null");
	}

	public Optional<V> execute(Callable<V> callable) throws Exception {
		// Elapsed time in every context is measured from here, so it includes earlier sleeps.
		long startTime = System.currentTimeMillis();
		int run = 1;

		while (true) {
			IRunContext<V> runContext;
			try {
				V call = callable.call();
				runContext = new ResultingRunContext<>(call, run, Duration.ofMillis(System.currentTimeMillis() - startTime), backOff);

			} catch (Throwable th) {
				// Because Throwable is caught, Errors also become contexts that wait predicates
				// can match.
				runContext = new ExceptionRunContext<>(th, run, Duration.ofMillis(System.currentTimeMillis() - startTime), backOff);
			}

			if (waitConditions.test(runContext)) {

				for (IRunListener<V> listener : runListeners) {
					listener.onExecute(runContext);
				}

				// Stop predicates only see contexts that would otherwise be retried; with a
				// 5-second limit, an attempt ending 5000 ms after start throws here instead of
				// sleeping.
				if (stopConditions.test(runContext)) {
					throw new WaiterException(runContext);
				}

				try {
					Thread.sleep(backOff.getWaitTime(runContext));
					run++;
				} catch (InterruptedException e) {
					// This restores the interrupt flag before throwing, so callers can still see
					// the interruption.
					Thread.currentThread().interrupt();
					throw new WaiterException("Waiter thread interrupted", runContext);
				}

			} else {
				if (runContext.hasException()) {
					// An Error is rethrown as it is; the cast fails with ClassCastException if the
					// callable threw any other non-Exception Throwable.
					if (runContext.getException().get() instanceof Error) {
						throw (Error) runContext.getException().get();
					}
					throw (Exception) runContext.getException().get();
				} else {
					// The result is empty when the callable returned null.
					return runContext.getResult();
				}
			}

		}

	}

}
