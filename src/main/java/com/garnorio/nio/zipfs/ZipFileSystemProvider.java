/*
 * Opens zip archives as read-only file systems under the "zip" scheme. newFileSystem(URI) records
 * each new system in a map keyed by the archive's real path, so getFileSystem(URI) can find it
 * again. newFileSystem(Path) creates systems that are kept only in a set and cannot be looked up
 * by URI. Both routes go through createFileSystem, which checks the leading signature bytes and
 * rejects archives holding a manifest. isOpen and close read and update both collections while
 * holding the lock on the map.
 */
package com.garnorio.nio.zipfs;

import com.garnorio.nio.spi.archive.ArchiveFileSystemProvider;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipException;

import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;

public class ZipFileSystemProvider extends ArchiveFileSystemProvider {

	/**
	 * Keys are real paths, so two URIs that reach the same file through links or relative forms
	 * collide. Synchronizing on this map also guards pathFileSystems.
	 */
	private final Map<Path, ZipFileSystem> fileSystems = Maps.newHashMap();

	/**
	 * File systems created from a Path, held here while open; getFileSystem(URI) does not look here.
	 */
	private final Set<ZipFileSystem> pathFileSystems = Sets.newHashSet();

	@Override
	public String getScheme() {
		return "zip";
	}

	@Override
	public ZipPath getPath(URI uri) {
		return (ZipPath) super.getPath(uri);
	}

	protected void checkZipArchive(Path path) throws IOException, UnsupportedOperationException {
		try (SeekableByteChannel ch = checkReadable(path)) {
			// The count of bytes actually read is what gets passed to matches, so a file shorter
			// than twelve bytes is tested only on the bytes it has, and an empty file on none.
			ByteBuffer hdr = ByteBuffer.allocate(12);
			ch.read(hdr);
			hdr.flip();
			if (!ZipArchiveInputStream.matches(hdr.array(), hdr.remaining())) {
				throw new UnsupportedOperationException("Zip signature does not match, may be self extracting?");
			}
		}
	}

	protected ZipFileSystem createFileSystem(Path path, Map<String, ?> env) throws IOException, UnsupportedOperationException {
		checkZipArchive(path);
		ZipFileStore store;
		try {
			store = new ZipFileStore(path, ZipFileStoreAttributeViewImpl.create(env));
		} catch (ZipException e) {
			// Wrap up a ZipException and throw that so only the below two documented exceptions get thrown here.
			throw new UnsupportedOperationException(e);
		}
		// An entry at this name marks the archive as a JAR. The store is closed before throwing so
		// the archive file is not left open.
		if (store.zipFile().getEntry("META-INF/MANIFEST.MF") != null) {
			store.close();
			throw new UnsupportedOperationException("Zip contains a MANIFEST.MF, must be a JAR");
		}
		return new ZipFileSystem(this, store);
	}

	@Override
	public ZipFileSystem newFileSystem(URI uri, Map<String, ?> env) throws IOException {
		Preconditions.checkNotNull(env);
		try {
			Path path = getArchivePath(uri);
			synchronized (fileSystems) {
				// The duplicate check and the insert run under one lock, so two concurrent calls
				// for the same archive cannot both create a system. createFileSystem still
				// receives the original path, not realPath.
				Path realPath = checkRegularFile(path.toRealPath());
				if (fileSystems.containsKey(realPath)) {
					throw new FileSystemAlreadyExistsException("uri: " + uri.toString());
				}
				ZipFileSystem zipfs = createFileSystem(path, env);
				fileSystems.put(realPath, zipfs);
				return zipfs;
			}
		} catch (UnsupportedOperationException e) {
			// Any UnsupportedOperationException from the signature, parse or manifest checks
			// reaches URI callers as IllegalArgumentException.
			throw new IllegalArgumentException(e);
		}
	}

	@Override
	public ZipFileSystem newFileSystem(Path path, Map<String, ?> env) throws IOException {
		// No duplicate check is made here: each call opens a separate system over the same file.
		ZipFileSystem zipfs = createFileSystem(checkRegularFile(path), Preconditions.checkNotNull(env));
		synchronized (fileSystems) {
			pathFileSystems.add(zipfs);
		}
		return zipfs;
	}

	@Override
	public ZipFileSystem getFileSystem(URI uri) {
		Path path = getArchivePath(uri);
		ZipFileSystem fs;
		synchronized (fileSystems) {
			try {
				// If toRealPath fails, for example because the archive was deleted, the caller
				// gets FileSystemNotFoundException with the IOException as its cause.
				fs = fileSystems.get(path.toRealPath());
			} catch (IOException e) {
				throw (FileSystemNotFoundException) new FileSystemNotFoundException().initCause(e);
			}
		}
		if (fs == null) {
			throw new FileSystemNotFoundException("uri: " + uri);
		}
		return fs;
	}

	protected boolean isOpen(ZipFileSystem fileSystem) {
		synchronized (fileSystems) {
			return fileSystems.values().contains(fileSystem) || pathFileSystems.contains(fileSystem);
		}
	}

	protected void close(ZipFileSystem fileSystem) {
		synchronized (fileSystems) {
			// Removing through values() drops the mapping whose value equals this system, so the
			// map needs no reverse lookup.
			fileSystems.values().remove(fileSystem);
			pathFileSystems.remove(fileSystem);
		}
	}

}
