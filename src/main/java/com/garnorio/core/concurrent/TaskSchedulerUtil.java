package com.garnorio.core.concurrent;

import com.garnorio.core.properties.api.PropertyManager;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ThreadFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

/**
 * Utility for creating an TaskScheduler based on parameters from a
 * PropertyManager.
 *
 */
public final class TaskSchedulerUtil {
	private static final Logger logger = LoggerFactory.getLogger(TaskSchedulerUtil.class);

	private TaskSchedulerUtil() {
	}

	/**
	 * The returned ThreadPoolTaskScheduler must be initialized, directly or as a Spring bean,
	 * before it can schedule tasks.
	 */
	public static TaskScheduler createTaskScheduler(PropertyManager propertyManager, String namespace) {
		ThreadPoolTaskScheduler threadPoolTaskScheduler = new ThreadPoolTaskScheduler();


		//
		// Number of threads.
		//
		int poolSize = getPoolSize(propertyManager, namespace);
		threadPoolTaskScheduler.setPoolSize(poolSize);


		//
		// Caller blocks policy
		//
		threadPoolTaskScheduler.setRejectedExecutionHandler(new CallerBlocksPolicy());


		//
		// Naming scheme and which thread factory to use.
		//
		ThreadFactory threadFactory = new ThreadFactoryBuilder().setNameFormat(namespace + "-%d").build();
		threadPoolTaskScheduler.setThreadFactory(threadFactory);


		return threadPoolTaskScheduler;
	}

	private static int getPoolSize(PropertyManager propertyManager, String namespace) {
		// -1 means unset. Zero is treated the same way.
		int poolSize = formatInt(propertyManager, "blackduck.%s.pool.poolSize", namespace);
		if (poolSize <= 0) {
			int numProcessors = Runtime.getRuntime().availableProcessors();
			int max = Math.max(numProcessors + 1, 2);

			//
			// If max is even, divide by two.
			// If max is an odd number, add one then divide by two.
			//
			poolSize = (0 == max % 2) ? (max / 2) : (max / 2 + 1);
		}
		logger.info("{}: Thread pool size is: {}", namespace, poolSize);

		return poolSize;
	}

	private static int formatInt(PropertyManager propertyManager, String key, String namespace) {
		String propertyName = String.format(key, namespace);
		// Same -1 unset marker as in ExecutorConfigUtil.
		return propertyManager.getIntegerPropertyValue(propertyName, -1);
	}

}
