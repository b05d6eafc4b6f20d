/*
 * Resolves futures with a bounded wait and returns a fallback value instead of throwing when the
 * wait fails. getFuture takes its timeout and fallback from a KbFuture, or uses 1000 ms and null
 * for any other future. Each failure is logged to SLF4J and to a debug logger owned by this
 * instance, which subclasses can expose through a registry.
 */
package com.garnorio.core.async;

import com.garnorio.core.debug.log.DebugLogger;
import com.garnorio.core.debug.log.DebugLoggerRegistry;
import com.google.common.util.concurrent.JdkFutureAdapters;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class KbAsync {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	private final DebugLogger debugLogger;

	public KbAsync(final DebugLoggerRegistry debugLoggerRegistry, final String debugLoggerName) {
		// The logger is always created; it is registered under debugLoggerName only when a
		// registry is given.
		this.debugLogger = DebugLogger.createExceptionLogger();
		if (debugLoggerRegistry != null) {
			debugLoggerRegistry.register(debugLoggerName, this.debugLogger);
		}
	}

	public <T> T getFuture(final Future<T> future) {
		KbFuture<T> f;
		if (future instanceof KbFuture) {
			f = (KbFuture<T>) future;
		} else {
			logger.warn("Future is not instanceof KbFuture, using default timeout and value: {}", future);
			final ListenableFuture<T> fut;
			if (future instanceof ListenableFuture) {
				fut = (ListenableFuture<T>) future;
			} else {
				fut = JdkFutureAdapters.listenInPoolThread(future);
			}
			// This wrapper only carries the timeout and the null default; the value is still read
			// from the original future below.
			f = new KbFuture<T>(fut, null, 1000);
		}
		try {
			final T result = future.get(f.getMillisTimeout(), TimeUnit.MILLISECONDS);
			return result;
		} catch (InterruptedException | ExecutionException | TimeoutException e) {
			// Restores the interrupt flag that was cleared when the exception was thrown, so
			// callers still see that the thread was interrupted.
			if (e instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
			logger.error("Exception for future: " + future, e);
			this.debugLogger.logException(e);
			return f.getDefaultValue();
		}
	}
}
