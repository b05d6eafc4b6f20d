/*
 * Represents content whose read failed: the superclass wraps empty bytes, but every openStream
 * call throws a fresh IOException built by the supplied factory.
 */
package com.garnorio.scan.fsscanner.siggen.util;

import com.garnorio.rxfiles.io.SimpleResourceByteSource;
import com.google.common.io.ByteSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.function.Supplier;

/**
 * A simple ByteSource which generates an {@link IOException} when opened.
 */
public class FailedScanByteSource extends SimpleResourceByteSource {
	private final Supplier<IOException> failureFactory;

	public FailedScanByteSource(final Supplier<IOException> failureFactory) {
		super(ByteSource.empty());
		this.failureFactory = Objects.requireNonNull(failureFactory);
	}

	@Override
	public InputStream openStream() throws IOException {
		// fillInStackTrace points the trace at this call, and its Throwable result needs the cast.
		throw (IOException) failureFactory.get().fillInStackTrace();
	}
}
