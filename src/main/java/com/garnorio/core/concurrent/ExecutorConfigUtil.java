/*
 * Creates thread pool executors through ThreadPoolExecutorBuilder, either from explicit sizes or
 * from integer properties whose keys embed a namespace. Unset or non-positive properties fall back
 * to defaults derived from the processor count. The namespace also names the threads. A positive
 * queue capacity gives a bounded fair queue with CallerBlocksPolicy. Otherwise a SynchronousQueue
 * with AbortPolicy is used, so a task arriving while all threads up to the maximum are busy is
 * rejected.
 */
package com.garnorio.core.concurrent;

import com.garnorio.core.properties.api.PropertyManager;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.yammer.metrics.core.MetricsRegistry;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility for creating an ExecutorService based on parameters from a
 * PropertyManager.
 *
 */
public final class ExecutorConfigUtil {
	private static final Logger logger = LoggerFactory.getLogger(ExecutorConfigUtil.class);

	private ExecutorConfigUtil() {
	}

	public static ExecutorService executorService(final int corePoolSize, final int maxPoolSize,
			final long keepAliveTime, int queueCapacity, final String namespace) {

		ThreadPoolExecutorBuilder builder = createBuilder(corePoolSize, maxPoolSize, keepAliveTime, queueCapacity,
				namespace);

		return builder.build();
	}

	/**
	 * Core size is read before max size; when the core property is unset, getCorePoolSize computes
	 * the max default again, so its warning and log line appear twice. Queue capacity from this
	 * path is always positive, so it always gets the bounded queue.
	 */
	public static ExecutorService executorService(PropertyManager propertyManager, MetricsRegistry registry,
			String namespace) {

		int corePoolSize = getCorePoolSize(propertyManager, namespace);
		int maxPoolSize = getMaxPoolSize(propertyManager, namespace);

		long keepAliveTime = keepAliveTime(propertyManager, namespace);

		int queueCapacity = queueCapacity(propertyManager, namespace, maxPoolSize);

		ThreadPoolExecutorBuilder builder = createBuilder(corePoolSize, maxPoolSize, keepAliveTime, queueCapacity,
				namespace);

		// Without a registry the namespace is never set on the builder, and build returns a plain
		// ThreadPoolExecutor.
		if (registry != null) {
			builder = builder.setMetricsRegistry(registry).setNamespace(namespace);
		}

		return builder.build();
	}

	private static ThreadPoolExecutorBuilder createBuilder(final int corePoolSize, final int maxPoolSize,
			final long keepAliveTime, int queueCapacity, final String namespace) {
		BlockingQueue<Runnable> workQueue = null;
		RejectedExecutionHandler rejectedExecutionHandler = null;
		if (queueCapacity > 0) {
			// true grants blocked producers and consumers access in FIFO order. With a bounded
			// queue, ThreadPoolExecutor starts threads beyond the core size only once the queue is
			// full.
			workQueue = new ArrayBlockingQueue<Runnable>(queueCapacity, true);
			rejectedExecutionHandler = new CallerBlocksPolicy();
		} else {
			workQueue = new SynchronousQueue<>();
			rejectedExecutionHandler = new ThreadPoolExecutor.AbortPolicy();
		}
		// Threads are named namespace-0, namespace-1 and so on.
		ThreadFactory threadFactory = new ThreadFactoryBuilder().setNameFormat(namespace + "-%d").build();

		ThreadPoolExecutorBuilder builder = new ThreadPoolExecutorBuilder();
		builder = builder.setCorePoolSize(corePoolSize).setMaxPoolSize(maxPoolSize).setKeepAliveTime(keepAliveTime)
				.setKeepAliveTimeUnit(TimeUnit.MILLISECONDS).setWorkQueue(workQueue)
				.setThreadFactory(threadFactory).setRejectedExecutionHandler(rejectedExecutionHandler);
		return builder;
	}

	private static int getMaxPoolSize(PropertyManager propertyManager, String namespace) {
		int maxPoolSize = formatInt(propertyManager, "blackduck.%s.pool.maxPoolSize", namespace);
		// Example: with 4 processors and no property, max(5, 2) gives 5; a single processor gives
		// 2.
		if (maxPoolSize <= 0) {
			int numProcessors = Runtime.getRuntime().availableProcessors();
			maxPoolSize = Math.max(numProcessors + 1, 2);
			logger.warn("Maximum thread pool size for: " + namespace + " has not been set.  Using default.");
		}
		logger.info("{}: Maximum thread pool size is: {}", namespace, maxPoolSize);

		return maxPoolSize;
	}

	private static int getCorePoolSize(PropertyManager propertyManager, String namespace) {
		int corePoolSize = formatInt(propertyManager, "blackduck.%s.pool.corePoolSize", namespace);
		if (corePoolSize <= 0) {
			// Half the max, rounded down: a max of 5 gives a core of 2. A configured core larger
			// than the resulting max makes build throw IllegalArgumentException.
			corePoolSize = getMaxPoolSize(propertyManager, namespace) / 2;
		}
		logger.info("{}: Core thread pool size is: {}", namespace, corePoolSize);

		return corePoolSize;
	}

	private static long keepAliveTime(PropertyManager propertyManager, String namespace) {
		long keepAliveTimeinMilliseconds = formatInt(propertyManager, "blackduck.%s.pool.keepAliveTime", namespace);

		//
		// Default: a thread that has been idle for 5 minutes (in milliseconds).
		//
		if (keepAliveTimeinMilliseconds < 0) {
			keepAliveTimeinMilliseconds = 300000L;
		}
		logger.info("{}: Keep Alive Time is: {}", namespace, keepAliveTimeinMilliseconds);
		return keepAliveTimeinMilliseconds;
	}

	private static int queueCapacity(PropertyManager propertyManager, String namespace, int numThreads) {
		int capacity = formatInt(propertyManager, "blackduck.%s.pool.queueCapacity", namespace);
		if (capacity <= 0) {
			// Example: a max pool size of 5 gives a queue of 15.
			capacity = numThreads * 3; // 3x numThreads
		}
		logger.info("{}: Queue capacity {}", namespace, capacity);

		return capacity;
	}

	private static int formatInt(PropertyManager propertyManager, String key, String namespace) {
		// The %s in the key template is replaced by the namespace. -1 is passed as the default so
		// the callers' checks treat an absent property as unset.
		String propertyName = String.format(key, namespace);
		return propertyManager.getIntegerPropertyValue(propertyName, -1);
	}

}
