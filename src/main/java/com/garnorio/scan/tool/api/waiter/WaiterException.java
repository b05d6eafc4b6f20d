/*
 * Signals that a Waiter gave up, carrying the last run context and its run count, with the
 * context's exception, if any, as the cause.
 */
package com.garnorio.scan.tool.api.waiter;

public class WaiterException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int numberOfRuns;

	private final IRunContext<?> runContext;

	/**
	 * For example, 3 runs over 125 seconds give "3 runs and 2 minutes and 5 seconds"; a missing or
	 * null exception message falls back to the default text.
	 */
	public WaiterException(IRunContext<?> runContext) {
		this(String.format("Stopping the run after %d runs and %s as %s.",
				runContext.getNumberOfRuns(),
				String.format("%d minutes and %d seconds", runContext.getTimeElapsed().toMinutes(), runContext.getTimeElapsed().toSecondsPart()),
				runContext.getException().map(Throwable::getMessage).orElse("waiting conditions not met.")
		), runContext);
	}

	public WaiterException(String message, IRunContext<?> runContext) {
		super(message, runContext.getException().orElse(null));
		this.numberOfRuns = runContext.getNumberOfRuns();
		this.runContext = runContext;
	}

	public int getNumberOfRuns() {
		return numberOfRuns;
	}

	public IRunContext<?> getRunContext() {
		return runContext;
	}

}
