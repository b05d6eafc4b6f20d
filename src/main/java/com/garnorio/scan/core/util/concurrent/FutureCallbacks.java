package com.garnorio.scan.core.util.concurrent;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.util.concurrent.AbstractFuture;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.Uninterruptibles;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nonnull;

/**
 * Provides static utility methods to create {@link FutureCallback} instances.
 * <p>
 * The callbacks can be registered on a future with {@link Futures#addCallback} to be notified of its completion.
 */
public final class FutureCallbacks {
    /**
     * A future callback provider view into a specified queue
     *
     * @param <V>
     *            The return type of the future callback
     * @param <E>
     *            The queue element type
     */
    private abstract static class AbstractQueueFutureCallback<V, E> implements FutureCallback<V> {
        private final BlockingQueue<E> queue;

        private AbstractQueueFutureCallback(final BlockingQueue<E> queue) {
            this.queue = checkNotNull(queue);
        }

        /**
         * The queue to which elements are added
         */
        public BlockingQueue<E> queue() {
            return queue;
        }

        /**
         * Add the element to the queue uninterruptibly
         */
        protected void putUninterruptibly(final E element) {
            // Blocks while a bounded queue is full. An interrupt does not abandon the put; the
            // interrupt is restored once the element is added.
            Uninterruptibles.putUninterruptibly(queue(), element);
        }
    }

    /**
     * A future callback which enqueues a completed future for each outcome.
     *
     * @param <V>
     *            The return type of the future callback
     */
    private static final class CompletionQueueFutureCallback<V> extends AbstractQueueFutureCallback<V, Future<V>> {
        private CompletionQueueFutureCallback(final BlockingQueue<Future<V>> queue) {
            super(queue);
        }

        @Override
        public void onSuccess(final V result) {
            // Wrapping the outcome in an already-done future lets a consumer take it and call
            // get() without blocking, seeing either the value or the exception.
            putUninterruptibly(Futures.immediateFuture(result));
        }

        @Override
        public void onFailure(final Throwable t) {
            // Cancellation becomes a canceled future rather than a failed one, so get() throws
            // CancellationException, not ExecutionException.
            if (t instanceof CancellationException) {
                putUninterruptibly(FutureCallbacks.<V> immediateCanceledFuture());
            } else {
                putUninterruptibly(Futures.<V> immediateFailedFuture(t));
            }
        }
    }

    /**
     * A future callback which enqueues each result.
     *
     * @param <V>
     *            The return type of the future callback
     */
    private static final class EnqueuingFutureCallback<V> extends AbstractQueueFutureCallback<V, V> {
        private EnqueuingFutureCallback(final BlockingQueue<V> queue) {
            super(queue);
        }

        @Override
        public void onSuccess(final @Nonnull V result) {
            // Blocking queues reject null, so a null result makes this throw NullPointerException.
            putUninterruptibly(result);
        }

        /**
         * Failures enqueue nothing, so the queue can hold fewer elements than there were completed
         * futures.
         */
        @Override
        public void onFailure(final Throwable t) {
        }
    }

    /**
     * A future callback which enqueues a sentinel value on success and, optionally, on failure.
     *
     * @param <V>
     *            The return type of the future callback
     * @param <S>
     *            The queue element type
     */
    private static final class SentinelFutureCallback<V, S> extends AbstractQueueFutureCallback<V, S> {
        /** The sentinel value to enqueue */
        private final S sentinel;
        /** Whether to enqueue the sentinel on failure */
        private final boolean enqueueOnFailure;

        private SentinelFutureCallback(final BlockingQueue<S> queue, final S sentinel, final boolean enqueueOnFailure) {
            super(queue);
            // Checked here because blocking queues reject null elements.
            this.sentinel = checkNotNull(sentinel);
            this.enqueueOnFailure = enqueueOnFailure;
        }

        @Override
        public void onSuccess(final V result) {
            putUninterruptibly(sentinel);
        }

        @Override
        public void onFailure(final Throwable t) {
            // Without enqueueOnFailure, a failed or canceled future adds nothing, so a consumer
            // waiting on the sentinel keeps waiting.
            if (enqueueOnFailure) {
                putUninterruptibly(sentinel);
            }
        }
    }

    /**
     * A simple callback which increments a shared count on future completion or cancellation.
     */
    private static final class IncrementingFutureCallback<V> extends SimpleFutureCallback.CompletionFutureCallback<V> {
        private final AtomicLong counter;

        private IncrementingFutureCallback(final AtomicLong counter) {
            this.counter = counter;
        }

        @Override
        public void onCompletion() {
            // Counts every completion: success, failure and cancellation each add one.
            counter.incrementAndGet();
        }
    }

    private static final class ImmediateCanceledFuture<T> extends AbstractFuture<T> {
        /**
         * One shared canceled instance serves every type V, since it never yields a value.
         */
        private static final ImmediateCanceledFuture<?> INSTANCE = new ImmediateCanceledFuture<Object>();

        /**
         * Creates a {@code ImmediateCanceledFuture}.
         * <p>
         * Calling {@link Future#get()} will immediately throw a {@link CancellationException}.
         */
        private ImmediateCanceledFuture() {
            // Puts the future into its canceled state at construction; false requests no
            // interruption.
            cancel(false);
        }
    }

    /**
     * Cannot instantiate
     */
    private FutureCallbacks() {
    }

    /**
     * Returns a future that has been canceled and and can be used when a {@link Future} is needed but a result is not.
     * <p>
     * Calling {@link Future#get()} on the result will immediately throw a {@link CancellationException}.
     */
    @SuppressWarnings("unchecked")
    private static <V> Future<V> immediateCanceledFuture() {
        // The unchecked cast never yields a mistyped value, because get() on this future only
        // throws.
        return (Future<V>) ImmediateCanceledFuture.INSTANCE;
    }

    /**
     * Returns a {@link FutureCallback} that enqueues the result future once it has completed.
     */
    public static <E> FutureCallback<E> completionCallback(final BlockingQueue<Future<E>> queue) {
        return new CompletionQueueFutureCallback<>(queue);
    }

    /**
     * A future callback which enqueues each successful result on a {@link BlockingQueue}. Failures are ignored.
     */
    public static <E> FutureCallback<E> enqueuingCallback(final BlockingQueue<E> queue) {
        return new EnqueuingFutureCallback<>(queue);
    }

    /**
     * A future callback which enqueues a sentinel on success. A sentinel is only enqueued if {@link FutureCallback#onSuccess(Object)}
     * is called.
     */
    public static <V, E> FutureCallback<V> putOnSuccessCallback(final BlockingQueue<E> queue, final E sentinel) {
        return new SentinelFutureCallback<>(queue, sentinel, false);
    }

    /**
     * A future callback which enqueues a sentinel on success or failure.
     */
    public static <V, E> FutureCallback<V> putOnCompletionCallback(final BlockingQueue<E> queue, final E sentinel) {
        return new SentinelFutureCallback<>(queue, sentinel, true);
    }

    /**
     * Increment a shared count on successful or failed (including cancellation) future completion.
     */
    public static <V> FutureCallback<V> incrementOnCompletionCallback(final AtomicLong counter) {
        return new IncrementingFutureCallback<>(counter);
    }
}
