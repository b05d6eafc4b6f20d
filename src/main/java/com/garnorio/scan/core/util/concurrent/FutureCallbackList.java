/*
 * Collects callback and executor pairs in insertion order so the same set can be attached to
 * futures later. Entries come from add, addInSameThread or addAll. addCallbacks registers every
 * entry on the given future. A list from immutableCopyOf is a snapshot whose add methods throw
 * UnsupportedOperationException, because its backing list is a Guava ImmutableList.
 */
package com.garnorio.scan.core.util.concurrent;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.List;
import java.util.concurrent.Executor;

public final class FutureCallbackList<V> {
    /**
     * Either a mutable ArrayList or an ImmutableList, depending on the factory used.
     */
    private final List<Entry<V>> callbacks;

    private static final class Entry<V> {
        private final FutureCallback<? super V> callback;
        private final Executor executor;

        private Entry(final FutureCallback<? super V> callback, final Executor executor) {
            this.callback = callback;
            this.executor = executor;
        }
    }

    private FutureCallbackList(final List<Entry<V>> list) {
        callbacks = list;
    }

    public static <V> FutureCallbackList<V> newFutureCallbackList() {
        return new FutureCallbackList<>(Lists.<Entry<V>> newArrayList());
    }

    public static <V> FutureCallbackList<V> immutableCopyOf(final FutureCallbackList<V> other) {
        return new FutureCallbackList<>(ImmutableList.copyOf(other.callbacks));
    }

    public void add(final FutureCallback<? super V> callback, final Executor executor) {
        callbacks.add(new Entry<V>(checkNotNull(callback), checkNotNull(executor)));
    }

    public void addInSameThread(final FutureCallback<? super V> callback) {
        // The same-thread executor runs the callback on the thread that completes the future, or
        // on the registering thread if the future is already done.
        add(checkNotNull(callback), MoreExecutors.sameThreadExecutor());
    }

    public void addAll(final FutureCallbackList<V> callbackList) {
        // The other list's entries are appended as they are, after this list's existing entries.
        callbacks.addAll(callbackList.callbacks);
    }

    public void addCallbacks(final ListenableFuture<V> future) {
        checkNotNull(future);
        // Each call registers every entry again, so calling this twice on one future runs each
        // callback twice.
        for (final Entry<V> entry : callbacks) {
            Futures.addCallback(future, entry.callback, entry.executor);
        }
    }
}
