package com.garnorio.scan.core.util.concurrent;

import static com.google.common.base.Preconditions.checkState;

import com.google.common.util.concurrent.FutureCallback;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.AbstractQueuedSynchronizer;

/**
 * Similar to {@link java.util.concurrent.CountDownLatch}, except the count can also be increased.
 * <p>
 * A job is started with {@link #startJob()}, which requires the count to be zero, and work items within it with
 * {@link #startWork()}. Each call to {@link #finishJob()} or {@link #finishWork()} decreases the count by 1; waiting
 * threads are released once the count reaches zero.
 */
@Deprecated
public class ProgressLatch {
    /**
     * Internal synchronization control
     */
    private static class Sync extends AbstractQueuedSynchronizer {

        /**
         * @return whether the count is zero
         */
        private boolean isDone() {
            return getState() == 0;
        }

        protected void increaseWork() {
            // The compare-and-set loop retries until no other thread has changed the count in
            // between.
            while (true) {
                final int current = getState();
                final int next = current + 1;
                if (compareAndSetState(current, next)) {
                    break;
                }
            }
        }

        @Override
        protected int tryAcquireShared(final int not_needed) {
            // Returning 1 lets every waiter pass once the count is zero; returning -1 makes them
            // block.
            return getState() == 0 ? 1 : -1;
        }

        @Override
        protected boolean tryReleaseShared(final int not_needed) {
            while (true) {
                final int current = getState();
                // A finish call at zero is ignored and wakes no one, so the count never goes
                // negative.
                if (current == 0) {
                    return false;
                }
                final int next = current - 1;
                if (compareAndSetState(current, next)) {
                    // Waiters are released only on the step that reaches zero, e.g. 1 to 0, not 3
                    // to 2.
                    return next == 0;
                }
            }
        }
    }

    /**
     * Synchronization control for this latch
     */
    private final Sync sync = new Sync();

    /**
     * Whether the count is zero.
     */
    public boolean isDone() {
        return sync.isDone();
    }

    /**
     * Indicate that a new job has started.
     */
    public void startJob() {
        // Example: startJob takes the count from 0 to 1, two startWork calls to 3, two finishWork
        // calls to 1, and finishJob to 0, which releases await.
        checkState(isDone(), "job already started");
        sync.increaseWork();
    }

    /**
     * Indicate that a job has finished.
     */
    public void finishJob() {
        sync.releaseShared(1);
    }

    /**
     * Indicate that a new work item or sub-task has started.
     */
    public void startWork() {
        // Work can only be added while a job keeps the count above zero.
        checkState(!isDone(), "job not started");
        sync.increaseWork();
    }

    /**
     * Indicate that a work item or sub-task has finished.
     */
    public void finishWork() {
        sync.releaseShared(1);
    }

    /**
     * Wait until the count reaches zero.
     *
     * @throws InterruptedException
     */
    public void await() throws InterruptedException {
        sync.acquireSharedInterruptibly(1);
    }

    public boolean await(final long timeout, final TimeUnit unit) throws InterruptedException {
        // Returns false if the timeout elapses before the count reaches zero.
        return sync.tryAcquireSharedNanos(1, unit.toNanos(timeout));
    }

    public <V> FutureCallback<V> finishJobCallback() {
        return new SimpleFutureCallback.CompletionFutureCallback<V>() {
            @Override
            public void onCompletion() {
                finishJob();
            }
        };
    }

    public <V> FutureCallback<V> finishWorkCallback() {
        return new SimpleFutureCallback.CompletionFutureCallback<V>() {
            @Override
            public void onCompletion() {
                finishWork();
            }
        };
    }
}
