/*
 * Opens TAR archives, plain or compressed with gzip, bzip2 or xz, as file systems and tracks which
 * are open. createFileSystem detects the compression from the leading bytes, decompresses enough
 * for one 512-byte header and rejects input whose checksum does not match. URI-created file
 * systems are registered by real archive path so getFileSystem finds them again. Path-created ones
 * are only recorded as open. The fileSystems lock guards both collections.
 */
package com.garnorio.nio.tarfs;

import com.garnorio.nio.spi.archive.ArchiveFileSystemProvider;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorInputStream;

public class TarFileSystemProvider extends ArchiveFileSystemProvider {
    
    /**
     * Keyed by real path, so URIs reaching the same file through a link or a relative form share
     * one entry, and at most one file system exists per archive.
     */
    private final Map<Path, TarFileSystem> fileSystems = Maps.newHashMap();

    /**
     * File systems created from a Path, held here while open; getFileSystem(URI) does not look here.
     */
    private final Set<TarFileSystem> pathFileSystems = Sets.newHashSet();
    
    @Override
    public String getScheme() {
	return "tar";
    }
    
    @Override
    public TarPath getPath(URI uri) {
	return (TarPath) super.getPath(uri);
    }
    
    private TarFileSystem createFileSystem(final Path path, final Map<String, ?> env) throws IOException, UnsupportedOperationException {
	TarFileStoreAttributeView.Compression compression = TarFileStoreAttributeView.Compression.NONE;
	
	// Recoginize compression
	
	try (SeekableByteChannel channel = checkReadable(path)) {
	    // The capacity of 512 leaves room for one header for the checksum test, but the limit of 6
	    // makes the first read fetch only the bytes the compression checks inspect.
	    ByteBuffer signature = ByteBuffer.allocate(512);
	    signature.limit(6);
	    channel.read(signature);
	    signature.flip();
	    if (GzipCompressorInputStream.matches(signature.array(), signature.remaining())) {
		compression = TarFileStoreAttributeView.Compression.GZIP;
		signature.clear();
		// Rewinding to position 0 lets the decompressor see its own magic bytes. A single read may
		// return fewer than 512 decompressed bytes.
		try (ReadableByteChannel decompressed = Channels.newChannel(new GzipCompressorInputStream(Channels.newInputStream(channel.position(0))))) {
		    decompressed.read(signature);
		}
	    } else if (BZip2CompressorInputStream.matches(signature.array(), signature.remaining())) {
		compression = TarFileStoreAttributeView.Compression.BZIP2;
		signature.clear();
		try (ReadableByteChannel decompressed = Channels.newChannel(new BZip2CompressorInputStream(Channels.newInputStream(channel.position(0))))) {
		    decompressed.read(signature);
		}
	    } else if (XZCompressorInputStream.matches(signature.array(), signature.remaining())) {
		compression = TarFileStoreAttributeView.Compression.XZ;
		signature.clear();
		try (ReadableByteChannel decompressed = Channels.newChannel(new XZCompressorInputStream(Channels.newInputStream(channel.position(0))))) {
		    decompressed.read(signature);
		}
	    } else {
		// Keeps the bytes already read and continues after them, so the buffer ends with the
		// archive's first bytes, up to 512.
		signature.position(signature.limit()).limit(signature.capacity());
		channel.read(signature);
	    }
	    
	    // flip sets remaining to the count of bytes actually read, so a short file is tested on
	    // only those bytes.
	    if (!TarArchiveChecksum.matches(signature.array(), signature.flip().remaining())) {
		throw new UnsupportedOperationException("not a TAR archive");
	    }
	}
	
	return new TarFileSystem(this, new TarFileStore(path, TarFileStoreAttributeViewImpl.create(compression, env)));
    }
    
    @Override
    public TarFileSystem newFileSystem(final URI uri, final Map<String, ?> env) throws IOException {
	Preconditions.checkNotNull(env);
	TarFileSystem tarfs = null;
	final Path path;
	try {
	    path = getArchivePath(uri);
	    // Holding the lock across the existence check, the detection and the put stops two
	    // concurrent calls from registering the same real path twice.
	    synchronized (fileSystems) {
		Path realPath = checkRegularFile(path.toRealPath());
		if (fileSystems.containsKey(realPath)) {
		    throw new FileSystemAlreadyExistsException("uri: " + uri.toString());
		}
		tarfs = createFileSystem(path, env);
		fileSystems.put(realPath, tarfs);
	    }
	} catch (UnsupportedOperationException e) {
	    // An existing file that is not a recognised TAR archive is reported as an illegal
	    // argument, while I/O failures still propagate as IOException.
	    throw new IllegalArgumentException(e);
	}
	return tarfs;
    }
    
    @Override
    public TarFileSystem newFileSystem(Path path, Map<String, ?> env) throws IOException {
	// Not registered, so getFileSystem cannot find it; pathFileSystems holds it while open.
	TarFileSystem tarfs = createFileSystem(checkRegularFile(path), Preconditions.checkNotNull(env));
	synchronized (fileSystems) {
	    pathFileSystems.add(tarfs);
	}
	return tarfs;
    }
    
    @Override
    public TarFileSystem getFileSystem(URI uri) {
	TarFileSystem fileSystem;
	Path path = getArchivePath(uri);
	synchronized (fileSystems) {
	    try {
		// Resolving the real path matches the registration key. If it can no longer be resolved,
		// the IOException becomes the cause of FileSystemNotFoundException.
		fileSystem = fileSystems.get(path.toRealPath());
	    } catch (IOException e) {
		throw (FileSystemNotFoundException) new FileSystemNotFoundException().initCause(e);
	    }
	}
	if (fileSystem == null) {
	    throw new FileSystemNotFoundException("uri: " + uri);
	}
	return fileSystem;
    }
    
    protected boolean isOpen(final TarFileSystem fileSystem) {
	synchronized (fileSystems) {
	    return fileSystems.values().contains(fileSystem) || pathFileSystems.contains(fileSystem);
	}
    }
    
    protected void close(final TarFileSystem fileSystem) {
	synchronized (fileSystems) {
	    fileSystems.values().remove(fileSystem);
	    pathFileSystems.remove(fileSystem);
	}
    }
    
}
