/*
 * A ThreadPoolExecutor that records its own activity in a metrics registry: meters for submitted
 * and rejected tasks, a timer for task run time, and gauges for queue length, pool size and active
 * threads. Every metric is registered under this class, with the given name as scope. Submission
 * is counted in execute, rejection in a wrapping handler, and timing in the beforeExecute and
 * afterExecute hooks, which run on the worker thread around each task.
 */
package com.garnorio.core.metrics;

import com.yammer.metrics.core.Gauge;
import com.yammer.metrics.core.Meter;
import com.yammer.metrics.core.MetricsRegistry;
import com.yammer.metrics.core.Timer;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class InstrumentedThreadPoolExecutor extends ThreadPoolExecutor {
    public static final String REQUEST_METER = "request-meter";
    public static final String REJECTED_METER = "rejected-meter";
    public static final String EXECUTION_TIMER = "execution-timer";
    public static final String QUEUE_SIZE_GAUGE = "queue-size-gauge";
    public static final String THREADS_GAUGE = "threads-gauge";
    public static final String ACTIVE_THREADS_GAUGE = "active-threads-gauge";

    private final Meter requestRate;
    private final Meter rejectedRate;
    private final Timer executionTimer;

    private final ThreadLocal<Long> startTimeThreadLocal = new ThreadLocal<>();

    public InstrumentedThreadPoolExecutor(MetricsRegistry registry, String name, int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
            BlockingQueue<Runnable> workQueue, ThreadFactory factory, RejectedExecutionHandler rejectedExecutionHandler) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, factory);
        // The handler passed in is wrapped by the override below. The wrapper reads rejectedRate
        // only when a task is rejected, which happens after the constructor has assigned it.
        setRejectedExecutionHandler(rejectedExecutionHandler);

        final Class<?> clazz = getClass();
        // Marks each submitted task.
        this.requestRate = registry.newMeter(clazz, REQUEST_METER, name, "", TimeUnit.SECONDS);
        // Marks each rejected task.
        this.rejectedRate = registry.newMeter(clazz, REJECTED_METER, name, "", TimeUnit.SECONDS);
        // Times the execution duration of each task
        this.executionTimer = registry.newTimer(clazz, EXECUTION_TIMER, name, TimeUnit.MILLISECONDS, TimeUnit.SECONDS);
        // Gauge value of queue size
        registry.newGauge(clazz, QUEUE_SIZE_GAUGE, name, new Gauge<Integer>() {
            // Gauges are evaluated each time the registry is read, so they report the live value
            // at that moment rather than a stored count.
            @Override
            public Integer value() {
                return getQueue().size();
            }
        });
        // Gauge value of number of threads created for ThreadPool
        registry.newGauge(clazz, THREADS_GAUGE, name, new Gauge<Integer>() {
            @Override
            public Integer value() {
                return getPoolSize();
            }
        });
        // Gauge value of number of threads active in ThreadPool
        registry.newGauge(clazz, ACTIVE_THREADS_GAUGE, name, new Gauge<Integer>() {
            @Override
            public Integer value() {
                return getActiveCount();
            }
        });
    }

    @Override
    public void execute(Runnable command) {
        // The request meter is marked before the hand-off, so a task that is then rejected is
        // counted in both the request meter and the rejected meter.
        requestRate.mark();
        super.execute(command);
    }

    // Wraps the given handler so that rejections are counted before delegating.
    @Override
    public final void setRejectedExecutionHandler(final RejectedExecutionHandler delegate) {
        // The setter is final, so subclasses cannot install a handler that skips the rejection
        // count; every handler, including the one given to the constructor, goes through this
        // wrapper.
        final RejectedExecutionHandler handler = new RejectedExecutionHandler() {
            @Override
            public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                rejectedRate.mark();
                delegate.rejectedExecution(r, executor);
            }
        };
        super.setRejectedExecutionHandler(handler);
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        // The start time is kept per thread because beforeExecute and afterExecute both run on the
        // worker thread that executes the task.
        startTimeThreadLocal.set(System.nanoTime());
        super.beforeExecute(t, r);
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        final long duration = System.nanoTime() - startTimeThreadLocal.get();
        // Removing the value keeps a pooled thread from carrying a stale start time into its next
        // task.
        startTimeThreadLocal.remove();
        executionTimer.update(duration, TimeUnit.NANOSECONDS);
        super.afterExecute(r, t);
    }
}
