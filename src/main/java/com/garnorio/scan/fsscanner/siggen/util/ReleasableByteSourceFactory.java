package com.garnorio.scan.fsscanner.siggen.util;

import com.garnorio.common.value.HID;
import com.garnorio.rxfiles.archivers.zip.ZipDetector;
import com.garnorio.rxfiles.io.PathByteSource;
import com.garnorio.rxfiles.io.ResourceByteSource;
import com.garnorio.scan.fsscanner.siggen.impl.FileSignatureGenerationHelper;
import com.garnorio.scanframework.io.FileBackedOutputStream;
import com.google.common.base.CharMatcher;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;
import com.google.common.io.ByteSource;
import com.google.common.io.ByteStreams;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Map;
import java.util.Objects;

import rx.functions.Action1;
import rx.functions.Actions;

/**
 * A component for constructing ready to use {@link ByteSource}s for
 * filesystem scan events.
 */
public class ReleasableByteSourceFactory {

	/**
	 * The size of buffer to use as a fast read buffer.
	 */
	private static final int IN_MEMORY_BUFFER_SIZE = 1024 * 64;

	/**
	 * Provides the hashers applied to each resource's content.
	 */
	private final FileSignatureGenerationHelper fileSignatureGenerationHelper;

	public ReleasableByteSourceFactory(final FileSignatureGenerationHelper fileSignatureFilter) {
		this.fileSignatureGenerationHelper = Objects.requireNonNull(fileSignatureFilter, "File signature generation helper must be initialized");
	}

	/**
	 * Creates a new {@link ReleasableByteSource} for a file on the filesystem
	 * with the specified size.
	 *
	 * @param path
	 *            The local filesystem location of the file
	 * @param name
	 *            The file's name (excluding the directory)
	 * @param size
	 *            The size of the file
	 */
	public ReleasableByteSource createForFile(final Path path, final String name, final long size) {
		final ByteSource byteSource = PathByteSource.create(path);
		return create(HID.from(path), byteSource, name, size, false);
	}

	/**
	 * Creates a new {@link ReleasableByteSource} for an archive entry with the
	 * specified size.
	 *
	 * @param hid
	 *            The logical identifier for the file
	 * @param inputStream
	 *            The InputStream containing the file contents
	 * @param name
	 *            The file's name (excluding the directory)
	 * @param size
	 *            The size of the file
	 */
	public ReleasableByteSource createForArchiveEntry(final HID hid, final InputStream inputStream, final String name, final long size) {
		// The stream is returned as is, so this source can only be read once. It is read exactly
		// once by create.
		final ByteSource byteSource = new ByteSource() {
			@Override
			public InputStream openStream() throws IOException {
				return inputStream;
			}
		};
		return create(hid, byteSource, name, size, true);
	}

	/**
	 * @param isInsideArchive
	 *            Whether the file comes from an archive. If {@code true}, the
	 *            entire content of the resource <em>must</em> be buffered.
	 */
	public ReleasableByteSource create(final HID hid, final ByteSource bytes, final String name, final long size, final boolean isInsideArchive) {
		Action1<ByteSource> onContentRelease = Actions.empty();

		// Archive entries are always buffered because their stream cannot be reopened. Small files
		// are buffered so they can be read back without going to disk again.
		final boolean needsBuffer = isInsideArchive || size < IN_MEMORY_BUFFER_SIZE;
		// Content larger than 64 KiB gets a threshold of 0, so it goes straight to a temporary
		// file. Anything of 64 KiB or less stays in memory first.
		final int resourceBufferSize = size > IN_MEMORY_BUFFER_SIZE ? 0 : IN_MEMORY_BUFFER_SIZE;

		final OutputStream streamTo;
		final ByteSource readBack;

		if (needsBuffer) {
			final FileBackedOutputStream resourceBuffer = new FileBackedOutputStream(resourceBufferSize, false, new ResourceTempFileFactory(name));
			streamTo = resourceBuffer;
			readBack = resourceBuffer.asByteSource();
			onContentRelease = new Action1<ByteSource>() {
				@Override
				public void call(final ByteSource ignoredByteSource) {
					try {
						resourceBuffer.reset();
					} catch (final IOException e) {
						// Nothing to do on IO error
					}
				}
			};
		} else {
			streamTo = ByteStreams.nullOutputStream();
			// Unbuffered files are read back from the path itself, so the file must not change
			// before it is read again.
			readBack = bytes;
		}

		ResourceByteSource content = ResourceByteSource.create(readBack);

		// Only the first 512 bytes are kept for content detection.
		final OutputStream head = content.resetHeadBuffer(512);

		final Map<HashFunction, Hasher> hashFunctionMap = fileSignatureGenerationHelper.getHashers(hid);
		// SHA-1 is always computed, even when the helper asks for no hashers. This changes the map
		// returned by the helper.
		hashFunctionMap.putIfAbsent(Hashing.sha1(), Hashing.sha1().newHasher());

		final ZipDetector zip = ZipDetector.create();

		try {
			// One pass over the bytes fills the buffer, the head, every hasher and the zip
			// detector, so the source is read only once.
			try (InputStream in = new BufferedInputStream(bytes.openStream(), IN_MEMORY_BUFFER_SIZE)) {
				byte[] buffer = new byte[IN_MEMORY_BUFFER_SIZE];
				while (true) {
					final int r = in.read(buffer);
					if (r == -1) {
						break;
					}
					streamTo.write(buffer, 0, r);
					head.write(buffer, 0, r);
					for (final Hasher hasher : hashFunctionMap.values()) {
						hasher.putBytes(buffer, 0, r);
					}
					zip.putBytes(buffer, 0, r);
				}
				streamTo.flush();
				head.flush();
				// Write the file signature
				zip.writeSignature(content);
				for (final HashFunction hf : hashFunctionMap.keySet()) {
					final Hasher hasher = hashFunctionMap.get(hf);

					content.precomputeHash(hf, hasher.hash());
				}
			}
		} catch (final IOException ex) {
			// A partly filled buffer is discarded, and a failure while discarding it is kept as a
			// suppressed exception.
			if (streamTo instanceof FileBackedOutputStream) {
				try {
					((FileBackedOutputStream) streamTo).reset();
				} catch (final IOException ee) {
					ex.addSuppressed(ee);
				}
			}

			// The failure is created only when the content is opened
			content = new FailedScanByteSource(() -> new IOException(ex.getMessage(), ex));
		}

		return new ReleasableByteSource(content, onContentRelease);
	}

	private static final class ResourceTempFileFactory extends FileBackedOutputStream.TemporaryFileFactory {
		private static final CharMatcher ALLOWED = CharMatcher.javaLetterOrDigit();

		private String name;

		protected ResourceTempFileFactory(final String name) {
			this.name = Objects.requireNonNull(name);
		}

		@Override
		protected String prefix() {
			// Only letters and digits of the name are kept in the temporary file prefix, so no
			// path separators or other special characters reach the filename.
			return new StringBuilder().append("ResourceBuffer-").append(ALLOWED.retainFrom(name)).append('.').toString();
		}
	}
}
