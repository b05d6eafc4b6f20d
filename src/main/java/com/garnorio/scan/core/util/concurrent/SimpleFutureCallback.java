/*
 * Gives a FutureCallback whose methods do nothing, so subclasses override only what they need. The
 * nested CompletionFutureCallback sends both outcomes to one onCompletion method.
 */
package com.garnorio.scan.core.util.concurrent;

import com.google.common.util.concurrent.FutureCallback;

/**
 * Identical to {@link FutureCallback}, but with default implementations of all the callback methods.
 *
 */
public class SimpleFutureCallback<V> implements FutureCallback<V> {

    public static abstract class CompletionFutureCallback<V> extends SimpleFutureCallback<V> {
        @Override
        public final void onSuccess(final V result) {
            onCompletion();
        }

        @Override
        public final void onFailure(final Throwable t) {
            onCompletion();
        }

        /**
         * It gets no result or throwable, so it cannot tell success from failure or cancellation.
         */
        public abstract void onCompletion();
    }

    @Override
    public void onSuccess(final V result) {
    }

    @Override
    public void onFailure(final Throwable t) {
    }

}
