package com.garnorio.scan.fsscanner.siggen.util;

import com.garnorio.rxfiles.io.ResourceByteSource;
import com.google.common.io.ByteSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import rx.functions.Action1;

/**
 * Reading goes straight to the delegate. Releasing runs the action, which for buffered content
 * discards the buffer, and the delegate should not be read after that.
 */
public class ReleasableByteSource extends ByteSource {
	private final ResourceByteSource delegate;

	private final Action1<ByteSource> onRelease;

	public ReleasableByteSource(final ResourceByteSource delegate, final Action1<ByteSource> onRelease) {
		this.delegate = Objects.requireNonNull(delegate, "Delegate must be specified");
		this.onRelease = Objects.requireNonNull(onRelease, "On release action must be specified");
	}

	/**
	 * @return A {@link ResourceByteSource}, which may be retained.
	 */
	public ResourceByteSource delegate() {
		return delegate;
	}

	/**
	 * Release this resource, and all accompanying resources, by invoking the
	 * release action on the delegate. Retaining *this* object, or any
	 * references to the underlying resource from this object, is *strongly*
	 * discouraged.
	 */
	public void release() {
		onRelease.call(delegate);
	}

	@Override
	public InputStream openStream() throws IOException {
		return delegate.openStream();
	}
}
