/*
 * Collects the settings for a thread pool through chained setters that each return the same
 * builder. build checks those settings and then creates an InstrumentedThreadPoolExecutor when a
 * MetricsRegistry is set, or a plain ThreadPoolExecutor otherwise. The builder is mutable and
 * holds the queue, thread factory and handler by reference, so two builds from one builder give
 * executors that share those objects. Fields left unset keep 0 or null, and build rejects every
 * one of them except a core size of 0.
 */
package com.garnorio.core.concurrent;

import com.garnorio.core.metrics.InstrumentedThreadPoolExecutor;
import com.google.common.base.Preconditions;
import com.yammer.metrics.core.MetricsRegistry;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class ThreadPoolExecutorBuilder {

	/**
	 * When non-null, this selects the instrumented executor and makes a non-blank namespace
	 * required.
	 */
	private MetricsRegistry metricsRegistry;
	/**
	 * Only the instrumented executor receives this; the plain path neither checks nor uses it.
	 */
	private String namespace;

	private int corePoolSize;
	private int maxPoolSize;
	private long keepAliveTime;
	private TimeUnit keepAliveTimeUnit;
	private BlockingQueue<Runnable> workQueue;
	private ThreadFactory threadFactory;
	private RejectedExecutionHandler rejectedExecutionHandler;

	public MetricsRegistry getMetricsRegistry() {
		return metricsRegistry;
	}

	/**
	 * Optional
	 *
	 * @param metricsRegistry
	 * @return
	 */
	public ThreadPoolExecutorBuilder setMetricsRegistry(MetricsRegistry metricsRegistry) {
		// Passing null switches later builds back to the plain executor.
		this.metricsRegistry = metricsRegistry;
		return this;
	}

	public String getNamespace() {
		return namespace;
	}

	/**
	 * Optional
	 *
	 * @param namespace
	 * @return
	 */
	public ThreadPoolExecutorBuilder setNamespace(String namespace) {
		this.namespace = namespace;
		return this;
	}

	public int getCorePoolSize() {
		return corePoolSize;
	}

	/**
	 * Required
	 *
	 * @param corePoolSize
	 * @return
	 */
	public ThreadPoolExecutorBuilder setCorePoolSize(int corePoolSize) {
		this.corePoolSize = corePoolSize;
		return this;
	}

	public int getMaxPoolSize() {
		return maxPoolSize;
	}

	/**
	 * Required
	 *
	 * @param maxPoolSize
	 * @return
	 */
	public ThreadPoolExecutorBuilder setMaxPoolSize(int maxPoolSize) {
		this.maxPoolSize = maxPoolSize;
		return this;
	}

	public long getKeepAliveTime() {
		return keepAliveTime;
	}

	/**
	 * Required
	 *
	 * @param keepAliveTime
	 * @return
	 */
	public ThreadPoolExecutorBuilder setKeepAliveTime(long keepAliveTime) {
		this.keepAliveTime = keepAliveTime;
		return this;
	}

	public TimeUnit getKeepAliveTimeUnit() {
		return keepAliveTimeUnit;
	}

	/**
	 * Required
	 *
	 * @param keepAliveTimeUnit
	 * @return
	 */
	public ThreadPoolExecutorBuilder setKeepAliveTimeUnit(TimeUnit keepAliveTimeUnit) {
		this.keepAliveTimeUnit = keepAliveTimeUnit;
		return this;
	}

	public BlockingQueue<Runnable> getWorkQueue() {
		return workQueue;
	}

	/**
	 * Required
	 *
	 * @param workQueue
	 * @return
	 */
	public ThreadPoolExecutorBuilder setWorkQueue(BlockingQueue<Runnable> workQueue) {
		this.workQueue = workQueue;
		return this;
	}

	public ThreadFactory getThreadFactory() {
		return threadFactory;
	}

	/**
	 * Required
	 *
	 * @param threadFactory
	 * @return
	 */
	public ThreadPoolExecutorBuilder setThreadFactory(ThreadFactory threadFactory) {
		this.threadFactory = threadFactory;
		return this;
	}

	public RejectedExecutionHandler getRejectedExecutionHandler() {
		return rejectedExecutionHandler;
	}

	/**
	 * Required
	 *
	 * @param rejectedExecutionHandler
	 * @return
	 */
	public ThreadPoolExecutorBuilder setRejectedExecutionHandler(RejectedExecutionHandler rejectedExecutionHandler) {
		this.rejectedExecutionHandler = rejectedExecutionHandler;
		return this;
	}

	//
	// Build
	//
	public ExecutorService build() {
		ExecutorService executorService = null;
		// Core checks run first, so an instrumented build with bad sizes fails on those before the
		// namespace is checked.
		verifyCoreParameters();
		if (metricsRegistry != null) {
			verifyInstrumentedParameters();
			executorService = buildInstrumented();
		} else {
			executorService = buildNonInstrumented();
		}
		return executorService;
	}

	private ExecutorService buildInstrumented() {
		return new InstrumentedThreadPoolExecutor(metricsRegistry, namespace, corePoolSize, maxPoolSize, keepAliveTime,
				keepAliveTimeUnit, workQueue, threadFactory, rejectedExecutionHandler);
	}

	private ExecutorService buildNonInstrumented() {
		// Nothing is copied, so the executor works directly on the queue object held by this
		// builder.
		return new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveTime, keepAliveTimeUnit, workQueue, threadFactory,
				rejectedExecutionHandler);
	}

	private void verifyInstrumentedParameters() {
		// Throws IllegalArgumentException for a null, empty or whitespace-only namespace.
		Preconditions.checkArgument(
				StringUtils.isNotBlank(namespace), "Namespace must not be blank.");
	}

	private void verifyCoreParameters() {
		// Each failed check throws IllegalArgumentException with its message, before any executor
		// or thread exists. Example: a core of 6 with a max of 5 fails the third check, a core of
		// 0 with a max of 5 passes, and an unset max of 0 fails the second.
		Preconditions.checkArgument(corePoolSize >= 0, "Core pool size must be greater than or equal to 0.");
		Preconditions.checkArgument(maxPoolSize > 0, "Max pool size must be greater than 0.");
		Preconditions.checkArgument(maxPoolSize >= corePoolSize,
				"Max pool size must be greater than or equal to the core pool size.");
		Preconditions.checkArgument(keepAliveTime >= 0, "Keep alive time must be greater than or equal to 0.");
		Preconditions.checkArgument(keepAliveTimeUnit != null, "Keep alive time unit must be initialized.");
		Preconditions.checkArgument(workQueue != null, "Work queue must be initialized.");
		Preconditions.checkArgument(threadFactory != null, "Thread factory must be initialized.");
		Preconditions.checkArgument(rejectedExecutionHandler != null, "Rejected execution handler must be initialized.");
	}

}
