/*
 * Exposes a tar file, plain or gzip, bzip2 or xz compressed, as an archive file store. Every read
 * goes through an input supplier that opens a fresh TarArchiveInputStream from the start of the
 * file, using the block size, record size and encoding from the attribute view. The entry map is
 * built by one full pass on the first call to entry or entryNames. open(entry) makes a further
 * pass up to the matching entry and returns its bytes as an in-memory channel. Keys with the
 * "tar:" prefix are answered from the attribute view.
 */
package com.garnorio.nio.tarfs;

import com.garnorio.nio.spi.archive.ArchiveFileStore;
import com.garnorio.scan.core.nio.channels.MoreChannels;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileAttributeView;
import java.nio.file.attribute.FileStoreAttributeView;
import java.nio.file.attribute.PosixFileAttributeView;
import java.util.Map;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorInputStream;

/**
 * Reads a tar, optionally compressed, by reopening it from the start for each read.
 */
@SuppressWarnings("resource")
public class TarFileStore extends ArchiveFileStore {
	/**
	 * Supplies the block size, record size, encoding and compression for every stream opened, and
	 * is also handed out as the store's attribute view.
	 */
	private final TarFileStoreAttributeView attributes;
	private final InputSupplier<TarArchiveInputStream> tarFile;
	/**
	 * Null until the first lookup; after that an immutable map from entry name to entry.
	 */
	private Map<String, TarArchiveEntry> entries;

	/**
	 * Opens a new input on each call (the shape of Guava's InputSupplier, which Guava 20 no longer has).
	 */
	protected interface InputSupplier<T> {
		T getInput() throws IOException;
	}

	private class TarArchiveInputSupplier implements InputSupplier<TarArchiveInputStream> {
		private final Path tarPath;

		protected TarArchiveInputSupplier(Path tarPath) {
			this.tarPath = tarPath;
		}

		protected Path path() {
			return tarPath;
		}

		@Override
		public TarArchiveInputStream getInput() throws IOException {
			// Each call wraps a fresh open(), so every caller owns the stream it gets and must
			// close it.
			return new TarArchiveInputStream(open(), attributes.blockSize(), attributes.recordSize(),
					attributes.encoding().toString());
		}

		protected InputStream open() throws IOException {
			// The raw stream is opened first so it can be closed if a decompressor constructor
			// throws an IOException while reading its header.
			InputStream inputStream = Files.newInputStream(tarPath, StandardOpenOption.READ);
			try {
				switch (attributes.compression()) {
					case NONE:
						return inputStream;
					case GZIP:
						return new GzipCompressorInputStream(inputStream);
					case BZIP2:
						return new BZip2CompressorInputStream(inputStream);
					case XZ:
						return new XZCompressorInputStream(inputStream);
					default:
						throw new IllegalStateException("unknown compresion: " + attributes.compression());
				}
			} catch (IOException e) {
				inputStream.close();
				throw e;
			}
		}

	}

	/**
	 * Decompresses once to a temporary tar file that is reused on later opens and deleted on
	 * close.
	 */
	private final class LargeCompressedTarArchiveInputSupplier extends TarArchiveInputSupplier implements Closeable {
		private Path decompressedTarPath;

		protected LargeCompressedTarArchiveInputSupplier(Path tarPath) {
			super(tarPath);
			Preconditions.checkState(attributes.compression() != TarFileStoreAttributeView.Compression.NONE,
					"must be a compressed TAR file: " + tarPath);
		}

		@Override
		protected InputStream open() throws IOException {
			// Locking ensures only one thread creates and fills the temporary file.
			synchronized (this) {
				if (decompressedTarPath == null) {
					// The temporary file is named after the archive's file name with a ".tar"
					// suffix.
					Path tempTarPath = Files.createTempFile(path().getFileName().toString(), ".tar");
					try (InputStream inputStream = super.open()) {
						// On failure the partial file is deleted and decompressedTarPath stays
						// null, so the next open starts over.
						Files.copy(inputStream, tempTarPath, StandardCopyOption.REPLACE_EXISTING);
					} catch (IOException e) {
						Files.deleteIfExists(tempTarPath);
						throw e;
					}
					decompressedTarPath = tempTarPath;
				}
				// Every caller gets its own stream over the shared decompressed file.
				return Files.newInputStream(decompressedTarPath, StandardOpenOption.READ);
			}
		}

		@Override
		public void close() throws IOException {
			// Null when no read ever happened, so there is nothing to delete.
			if (decompressedTarPath != null) {
				Files.deleteIfExists(decompressedTarPath);
			}
		}
	}

	TarFileStore(Path tarPath, TarFileStoreAttributeView attributes) {
		super(tarPath);
		this.attributes = Preconditions.checkNotNull(attributes);
		// The size is checked once, so the supplier chosen stays fixed for the store's lifetime.
		if (isLargeCompressed(tarPath, attributes)) {
			tarFile = new LargeCompressedTarArchiveInputSupplier(tarPath);
		} else {
			tarFile = new TarArchiveInputSupplier(tarPath);
		}
	}

	private static boolean isLargeCompressed(Path tarPath, TarFileStoreAttributeView attributes) {
		try {
			// compressed archives of 8 MB or more are decompressed to a temporary file
			return (attributes.compression() != TarFileStoreAttributeView.Compression.NONE
					&& Files.size(tarPath) >= 8 * 1024 * 1024);
		} catch (IOException ignored) {
			// If the size cannot be read, the store falls back to decompressing the stream on
			// every open.
			return false;
		}
	}

	protected InputSupplier<TarArchiveInputStream> tarFile() {
		return tarFile;
	}

	@Override
	public void close() throws IOException {
		// Only the large compressed supplier holds a temporary file that needs releasing.
		if (tarFile instanceof Closeable) {
			((Closeable) tarFile).close();
		}
	}

	@Override
	public String type() {
		return "tar";
	}

	@Override
	public boolean supportsFileAttributeView(Class<? extends FileAttributeView> type) {
		if (type.equals(TarFileAttributeView.class) || type.equals(PosixFileAttributeView.class)) {
			return true;
		}
		return super.supportsFileAttributeView(type);
	}

	@Override
	public boolean supportsFileAttributeView(String name) {
		if (Objects.equal(name, "tar") || Objects.equal(name, "posix")) {
			return true;
		}
		return super.supportsFileAttributeView(name);
	}

	@Override
	public <V extends FileStoreAttributeView> V getFileStoreAttributeView(Class<V> type) {
		if (type.equals(TarFileStoreAttributeView.class)) {
			return type.cast(attributes);
		}
		return super.getFileStoreAttributeView(type);
	}

	@Override
	public Object getAttribute(String attribute) throws IOException {
		// E.g. "tar:compression" returns the compression value; any other key goes to
		// ArchiveFileStore.
		switch (attribute) {
			case "tar:blockSize":
				return attributes.blockSize();
			case "tar:recordSize":
				return attributes.recordSize();
			case "tar:encoding":
				return attributes.encoding();
			case "tar:compression":
				return attributes.compression();
			default:
				return super.getAttribute(attribute);
		}
	}

	/**
	 * Keeps the last entry when names repeat, while a linked map keeps archive order.
	 */
	private void readEntries(InputSupplier<TarArchiveInputStream> tarFile) throws IOException {
		Map<String, TarArchiveEntry> entries = Maps.newLinkedHashMap();
		try (TarArchiveInputStream archive = tarFile.getInput()) {
			for (TarArchiveEntry entry = archive.getNextTarEntry(); entry != null; entry = archive.getNextTarEntry()) {
				entries.put(entry.getName(), entry);
			}
		}
		// The field is assigned only after a complete pass, so a failed read leaves it null and
		// the next lookup reads again.
		this.entries = ImmutableMap.copyOf(entries);
	}

	/**
	 * Entries are loaded lazily on first use; the field is not synchronized.
	 */
	protected TarArchiveEntry entry(String name) throws IOException {
		if (entries == null) {
			readEntries(tarFile);
		}
		return entries.get(name);
	}

	protected Iterable<String> entryNames() throws IOException {
		if (entries == null) {
			readEntries(tarFile);
		}
		return entries.keySet();
	}

	/**
	 * Scans from the start of the archive to the matching entry, so each open costs a pass up to
	 * that entry.
	 */
	protected SeekableByteChannel open(TarArchiveEntry entry) throws IOException {
		try (TarArchiveInputStream archive = tarFile.getInput()) {
			TarArchiveEntry archiveEntry = archive.getNextTarEntry();
			// Matching relies on TarArchiveEntry.equals against the entry taken from the map; a
			// null result means the pass reached the end.
			while (archiveEntry != null && !archiveEntry.equals(entry)) {
				archiveEntry = archive.getNextTarEntry();
			}
			if (archiveEntry == null) {
				// Raised when a fresh pass does not find the entry.
				throw new FileNotFoundException();
			}
			// the entry contents are read fully into memory before the archive is closed
			ByteBuffer buffer = ByteBuffer.allocate(archive.available());
			Channels.newChannel(archive).read(buffer);
			// Flipping sets the limit to the bytes read, so the returned channel starts at
			// position 0.
			buffer.flip();
			return MoreChannels.asChannel(buffer);
		}
	}

}
