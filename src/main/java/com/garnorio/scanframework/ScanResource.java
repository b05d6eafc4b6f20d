/*
 * Wraps a Resource in a scan pass that streams its bytes once through the configured stream
 * attribute handlers, a head buffer, a SHA-1 hasher and a zip detector. After the pass it sets the
 * detected content type, writes the zip signature and stores the precomputed hash on the kept
 * content. That content lives in a memory-or-temp-file buffer, or for oversized path resources is
 * read again from the source. A failure is not thrown from the wrap but turned into a byte source
 * that throws when opened, and the content can be released once, after which every read fails.
 */
package com.garnorio.scanframework;

import com.garnorio.rxfiles.archivers.zip.ZipDetector;
import com.garnorio.rxfiles.io.ForwardingByteSource;
import com.garnorio.rxfiles.io.ResourceByteSource;
import com.garnorio.rxfiles.io.SimpleResourceByteSource;
import com.garnorio.scanframework.io.FileBackedOutputStream;
import com.google.common.base.CharMatcher;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;
import com.google.common.io.ByteSource;
import com.google.common.io.ByteStreams;
import com.google.common.net.MediaType;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

import org.apache.tika.detect.Detector;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MimeTypes;

import rx.Observable;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Actions;
import rx.functions.Func1;

class ScanResource extends Resource {
	/**
	 * Resources that are already wrapped pass through unchanged so they are not scanned again; a
	 * null input gives an empty stream rather than an error.
	 */
	static Func1<Resource, Observable<Resource>> wrap(final Configuration config) {
		return new Func1<Resource, Observable<Resource>>() {
			@Override
			public Observable<Resource> call(@Nullable Resource resource) {
				if (resource instanceof ScanResource) {
					return Observable.<Resource> just(resource);
				} else if (resource != null) {
					return Observable.<Resource> just(ScanResource.create(resource, config));
				} else {
					return Observable.<Resource> empty();
				}
			}
		};
	}

	/**
	 * Builds the cleanup for a resource's kept content, and non-ScanResource inputs get a no-op;
	 * running it repeatedly is harmless because ReleaseableByteSource ignores every release after
	 * the first.
	 */
	static Action0 release(Resource resource) {
		if (resource instanceof ScanResource) {
			final ScanResource scanResource = (ScanResource) resource;
			return new Action0() {
				@Override
				public void call() {
					if (scanResource.content instanceof ReleaseableByteSource) {
						((ReleaseableByteSource) scanResource.content).release();
					}
				}
			};
		} else {
			return Actions.empty();
		}
	}

	/**
	 * Supplies the attributes gathered by the stream handlers during create; resources that were
	 * not wrapped contribute none.
	 */
	static class ScanResourceAssetAttributeHandler implements Func1<Resource, Observable<AssetAttribute>> {
		@Override
		public Observable<AssetAttribute> call(Resource resource) {
			return (resource instanceof ScanResource) ? ((ScanResource) resource).assetAttributes : Observable.<AssetAttribute> empty();
		}
	}

	/**
	 * Byte source whose delegate is swapped once for RELEASED, after which every open fails with
	 * "Byte source was released".
	 */
	private static class ReleaseableByteSource extends ForwardingByteSource {
		private static final ByteSource RELEASED = new FailedScanByteSource(new Supplier<IOException>() {
			@Override
			public IOException get() {
				return new IOException("Byte source was released");
			}
		});
		
		private final AtomicReference<ByteSource> delegate;
		private final Action1<ByteSource> onRelease;

		private ReleaseableByteSource(ByteSource delegate, Action1<ByteSource> onRelease) {
			this.delegate = new AtomicReference<>(Preconditions.checkNotNull(delegate));
			this.onRelease = Preconditions.checkNotNull(onRelease);
		}

		@Override
		protected ByteSource delegate() {
			return delegate.get();
		}

		public void release() {
			// getAndSet makes the swap atomic, so with concurrent calls only the first sees the
			// real delegate and runs onRelease.
			ByteSource released = delegate.getAndSet(RELEASED);
			if (released != RELEASED) {
				onRelease.call(released);
			}
		}
	}

	/**
	 * Byte source that carries an error: openStream throws a fresh exception from the supplier on
	 * each call, with its stack trace refilled at the throw point.
	 */
	private static class FailedScanByteSource extends SimpleResourceByteSource {
		private final Supplier<IOException> failureFactory;

		protected FailedScanByteSource(Supplier<IOException> failureFactory) {
			super(ByteSource.empty());
			this.failureFactory = Preconditions.checkNotNull(failureFactory);
		}

		@Override
		public InputStream openStream() throws IOException {
			throw (IOException) failureFactory.get().fillInStackTrace();
		}
	}
	
	/**
	 * Names temporary buffer files after the resource, keeping only letters and digits of its
	 * name; e.g. "my file-1.txt" gives the prefix "ResourceBuffer-myfile1txt.".
	 */
	private static final class ResourceTempFileFactory extends FileBackedOutputStream.TemporaryFileFactory {
		private static final CharMatcher ALLOWED = CharMatcher.javaLetterOrDigit();

		private final ResourceFileAttributes attributes;

		protected ResourceTempFileFactory(ResourceFileAttributes attributes) {
			this.attributes = Preconditions.checkNotNull(attributes);
		}

		@Override
		protected String prefix() {
			return "ResourceBuffer-" + ALLOWED.retainFrom(attributes.hierarchicalIdentifier().getName()) + '.';
		}
	}

	private final Resource resource;
	private final ByteSource content;
	private final Observable<AssetAttribute> assetAttributes;

	private ScanResource(Resource resource, ByteSource content, Observable<AssetAttribute> assetAttributes) {
		super(resource.getResourceAttributeView());
		this.resource = Preconditions.checkNotNull(resource);
		this.content = Preconditions.checkNotNull(content);
		this.assetAttributes = Preconditions.checkNotNull(assetAttributes);
	}

	private static ScanResource create(Resource resource, Configuration config) {
		final ResourceFileAttributes attributes = resource.attributes(ResourceFileAttributes.class);
		Observable<AssetAttribute> assetAttributes = Observable.empty();
		Action1<ByteSource> onContentRelease = Actions.empty();

		ResourceByteSource content;
		if (attributes.isDirectory()) { // Can't get the contents of a directory
			content = new FailedScanByteSource(new Supplier<IOException>() {
				@Override
				public IOException get() {
					return new FileNotFoundException(attributes.hierarchicalIdentifier().getPath() + " (Is a directory)");
				}
			});
		} else {
			final long size = attributes.size();

			final int headSize = headSize(config.contentTypeDetector()); // Amount of data to get for type detection
			final long maxResourceSize = config.maxResourceSize();

			// Resources reported no larger than resourceBufferSize are buffered with that
			// threshold, larger path resources are not buffered, and other larger ones get a zero
			// threshold; e.g. with a 1,000,000-byte buffer a 5,000,000-byte PathResource is later
			// read again from its path.
			int buffer = config.resourceBufferSize();
			boolean needsBuffer = true;
			// size comes from the attributes, not from the bytes actually read.
			if (size > buffer) {
				if (resource instanceof PathResource) { // read it again from the path instead of buffering
					needsBuffer = false;
				} else { // buffer it all in a temporary file
					buffer = 0;
				}
			}
			final OutputStream out;
			final ByteSource rawIn;
			if (needsBuffer) {
				final FileBackedOutputStream resourceBuffer = new FileBackedOutputStream(buffer, false, new ResourceTempFileFactory(attributes));
				out = resourceBuffer;
				rawIn = resourceBuffer.asByteSource();

				// Releasing the content discards the buffer; an IOException from reset is dropped
				// because Action1.call cannot throw checked exceptions.
				onContentRelease = new Action1<ByteSource>() {
					@Override
					public void call(ByteSource ignoredByteSource) {
						try {
							resourceBuffer.reset();
						} catch (IOException ignored) {
						}
					}
				};
			} else {
				// Unbuffered: the handler stream writes into a discarding sink, and later reads of
				// the content go back to the resource's own source.
				out = ByteStreams.nullOutputStream();
				rawIn = resource.content();
			}
			content = ResourceByteSource.create(rawIn);
			// Every chunk below is also written to this stream, and content.head() later supplies
			// the kept bytes to the detector.
			OutputStream head = content.resetHeadBuffer(headSize);
			Hasher sha1 = Hashing.sha1().newHasher();
			ZipDetector zip = ZipDetector.create();
			try (final StreamAssetAttributeHandler.AssetAttributeHandlerOutputStream assetAttributeHandler = StreamAssetAttributeHandler.AssetAttributeHandlerOutputStream
					.create(out, config.streamAssetAttributeHandlers())) {
				try (final InputStream in = resource.content().openStream()) {
					long actualSize = 0;
					byte[] buf = new byte[4096];
					int r;
					// Each 4096-byte chunk goes to all four sinks in one pass, so the resource is
					// opened only once here however many handlers are configured.
					while ((r = in.read(buf)) != -1) {
						actualSize += r;
						// The limit is checked against bytes actually read, so an under-reported
						// size is still caught, while the exception carries the reported size;
						// e.g. with a limit of 10,000, the read that brings the count to 10,001
						// throws before that chunk goes anywhere.
						if (actualSize > maxResourceSize) {
							throw new ResourceSizeLimitExceededException(maxResourceSize, size);
						}
						assetAttributeHandler.write(buf, 0, r);
						head.write(buf, 0, r);
						sha1.putBytes(buf, 0, r);
						zip.putBytes(buf, 0, r);
					}
					assetAttributeHandler.flush();
					head.flush();
				} finally {
					// Stream handlers must be finished before their attributes are collected
					assetAttributeHandler.close();
				}

				// Collected only after the finally block above has closed the handler stream.
				assetAttributes = assetAttributeHandler.assetAttributes();
				// Detection sees only the head bytes, not the whole content.
				detectAllTheThings(resource.getResourceAttributeView(), content.head(), config);
				zip.writeSignature(content);
				// Stores the digest computed during the pass so a later SHA-1 of the content need
				// not read it again.
				content.precomputeHash(Hashing.sha1(), sha1.hash());
			} catch (IOException failure) {
				// The partial buffer is dropped, and a reset error is attached as suppressed so it
				// does not replace the original failure.
				if (out instanceof FileBackedOutputStream) {
					try {
						((FileBackedOutputStream) out).reset();
					} catch (IOException suppressed) {
						failure.addSuppressed(suppressed);
					}
				}
				// Each later read throws a new IOException keeping the original message and cause,
				// so the error surfaces when the content is consumed.
				content = new FailedScanByteSource(new Supplier<IOException>() {
					@Override
					public IOException get() {
						return new IOException(failure.getMessage(), failure);
					}
				});
			}
		}
		// Every ScanResource keeps its content behind ReleaseableByteSource, including directory
		// and failed sources; onContentRelease stays a no-op unless a buffer was created.
		return new ScanResource(resource, new ReleaseableByteSource(content, onContentRelease), assetAttributes);
	}

	/**
	 * Uses the detector's minimum length when it exposes one, else 64,000, never going below 512;
	 * e.g. a minimum of 256 yields 512 and 2,048 yields 2,048.
	 */
	private static int headSize(Detector detector) {
		int length;
		if (detector instanceof MinimalDetector) {
			length = ((MinimalDetector) detector).getMinLength();
		} else if (detector instanceof MimeTypes) {
			length = ((MimeTypes) detector).getMinLength();
		} else {
			length = 64_000;
		}
		return Math.max(length, 512);
	}

	private static void detectAllTheThings(ResourceAttributeView attributeView, InputStream input, Configuration config) {
		final ResourceFileAttributes attributes = attributeView.readAttributes();
		Metadata metadata = new Metadata();
		// Gives the detector the resource name as a hint and clears the content type so any
		// earlier value cannot sway detection.
		metadata.set(Metadata.RESOURCE_NAME_KEY, attributes.hierarchicalIdentifier().getName());
		metadata.set(Metadata.CONTENT_TYPE, null);

		try {
			// Tika's result is turned into a Guava MediaType through its string form, and an
			// IOException while reading the head falls back to application/octet-stream.
			MediaType contentType = MediaType.parse(config.contentTypeDetector().detect(input, metadata).toString());
			attributeView.setContentType(contentType);
		} catch (IOException e) {
			attributeView.setContentType(MediaType.OCTET_STREAM);
		}
	}

	/**
	 * Attribute reads go to the wrapped resource rather than to the view passed to the superclass.
	 */
	@Override
	public <A extends BasicFileAttributes> A readAttributes(Class<A> type) {
		return resource.attributes(type);
	}

	@Override
	public ByteSource content() {
		// Returns the current delegate, so after release callers get the RELEASED source whose
		// opens fail, and the release method itself is not exposed.
		return (content instanceof ReleaseableByteSource) ? ((ReleaseableByteSource) content).delegate() : content;
	}
}
