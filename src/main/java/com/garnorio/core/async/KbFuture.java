/*
 * Wraps a ListenableFuture, forwarding every future call to it, and attaches a fallback value and
 * a wait limit in milliseconds that KbAsync.getFuture reads when it resolves the future.
 */
package com.garnorio.core.async;

import com.google.common.util.concurrent.ForwardingListenableFuture;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

public class KbFuture<V> extends ForwardingListenableFuture<V> {
	private final ListenableFuture<V> delegate;

	private final V defaultValue;

	// Timeout ms for the future to return a value. 1 second is the default.
	private final int millisTimeout;

	public KbFuture(final ListenableFuture<V> delegate, final V defaultValue,
			final int millisTimeout) {
		super();
		this.delegate = delegate;
		this.defaultValue = defaultValue;
		this.millisTimeout = millisTimeout;
	}

	public static <T> KbFuture<T> immediateFuture(final T value) {
		// The result and the default are the same value, and the limit is 1000 ms.
		return new KbFuture<T>(Futures.<T> immediateFuture(value), value, 1000);
	}

	@Override
	protected ListenableFuture<V> delegate() {
		return this.delegate;
	}

	public V getDefaultValue() {
		return this.defaultValue;
	}

	public int getMillisTimeout() {
		return this.millisTimeout;
	}

	@Override
	public String toString() {
		// The default value is left out of this text.
		return "KbFuture [delegate=" + this.delegate + ", millisTimeout="
				+ this.millisTimeout + "]";
	}

}
