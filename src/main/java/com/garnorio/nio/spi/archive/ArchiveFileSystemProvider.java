/*
 * Base provider for archive file systems. URI methods split a URI at its last '!' into the archive
 * part and the entry part. Every file operation first checks, through entryPath, that the path is
 * an ArchiveEntryPath and then calls that path's matching method. Attribute reads support only the
 * basic view.
 */
package com.garnorio.nio.spi.archive;

import com.garnorio.scan.core.nio.file.MorePaths;
import com.garnorio.scan.core.nio.file.spi.AbstractFileSystemProvider;

import java.io.IOException;
import java.net.URI;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.AccessMode;
import java.nio.file.DirectoryStream;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.FileAttributeView;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Provider of read-only archive file systems. URIs have the form {@code scheme:archiveUri!entryPath}
 * (as {@link ArchivePath#toUri()} builds them); the entry part may be left out. Each file operation
 * is handed on to the path.
 */
public abstract class ArchiveFileSystemProvider extends AbstractFileSystemProvider {

	@Override
	public ArchivePath getPath(URI uri) {
		// The raw part keeps percent escapes intact, so a '!' written as an escape is not taken
		// for the separator.
		String spec = uri.getRawSchemeSpecificPart();
		// Uses the last '!', so a '!' inside the archive URI stays with the archive. For
		// "x:file:/a.zip!/d/f%20g", the entry is "/d/f%20g".
		int separator = spec.lastIndexOf('!');
		String entry = separator < 0 ? "" : spec.substring(separator + 1);
		// An empty or missing entry maps to the root "/". Otherwise, wrapping the entry as "path:"
		// and taking its scheme-specific part decodes the escapes, so "/d/f%20g" becomes "/d/f g".
		return (ArchivePath) getFileSystem(uri).getPath(entry.isEmpty() ? "/" : URI.create("path:" + entry).getSchemeSpecificPart());
	}

	/**
	 * @return the archive file a URI of this provider names
	 */
	protected Path getArchivePath(URI uri) {
		String spec = uri.getRawSchemeSpecificPart();
		int separator = spec.lastIndexOf('!');
		// Without a '!', the whole scheme-specific part is taken as the archive's URI.
		return MorePaths.get(URI.create(separator < 0 ? spec : spec.substring(0, separator)));
	}

	/**
	 * @return a new channel that reads the archive
	 */
	protected SeekableByteChannel checkReadable(Path path) throws IOException {
		// Opens a channel that the caller owns and must close. A file that cannot be read fails
		// here with an IOException.
		return Files.newByteChannel(path, StandardOpenOption.READ);
	}

	/**
	 * @throws java.nio.file.NoSuchFileException
	 *             if the archive does not exist
	 * @throws UnsupportedOperationException
	 *             if it is not a regular file
	 */
	protected Path checkRegularFile(Path path) throws IOException {
		// Throws if the archive cannot be read at all. A directory or other non-regular file gets
		// UnsupportedOperationException instead.
		if (!Files.readAttributes(path, BasicFileAttributes.class).isRegularFile()) {
			throw new UnsupportedOperationException("not a regular file: " + path);
		}
		return path;
	}

	private ArchiveEntryPath<?> entryPath(Path path) {
		// Every delegating method below goes through this check before it touches entry-specific
		// methods.
		return checkPath(path, ArchiveEntryPath.class);
	}

	@Override
	public SeekableByteChannel newByteChannel(Path path, Set<? extends OpenOption> options, FileAttribute<?>... attrs) throws IOException {
		return entryPath(path).newByteChannel(options, attrs);
	}

	@Override
	public DirectoryStream<Path> newDirectoryStream(Path dir, DirectoryStream.Filter<? super Path> filter) throws IOException {
		return entryPath(dir).createDirectoryStream(filter);
	}

	@Override
	public boolean isSameFile(Path path, Path path2) throws IOException {
		// Equal paths return true without any I/O. Otherwise both paths are resolved with
		// toRealPath and compared.
		return path.equals(path2) || entryPath(path).toRealPath().equals(path2.toRealPath());
	}

	@Override
	public boolean isHidden(Path path) throws IOException {
		return entryPath(path).isHidden();
	}

	@Override
	public FileStore getFileStore(Path path) throws IOException {
		return entryPath(path).getFileStore();
	}

	/**
	 * @throws java.nio.file.NoSuchFileException
	 *             if the archive has no such entry
	 */
	@Override
	public void checkAccess(Path path, AccessMode... modes) throws IOException {
		ArchiveEntryPath<?> entryPath = entryPath(path);
		// Called only so that a missing entry throws, and its result is ignored. Existence is
		// therefore checked before the access modes are.
		entryPath.entry();
		entryPath.checkAccess(modes);
	}

	@Override
	public <V extends FileAttributeView> V getFileAttributeView(Path path, Class<V> type, LinkOption... options) {
		return entryPath(path).getFileAttributeView(type, options);
	}

	@Override
	public <A extends BasicFileAttributes> A readAttributes(Path path, Class<A> type, LinkOption... options) throws IOException {
		// Requires exactly BasicFileAttributes, so subtypes such as PosixFileAttributes are
		// rejected even when a subclass could supply them.
		if (!type.equals(BasicFileAttributes.class)) {
			throw new UnsupportedOperationException("attributes: " + type.getName());
		}
		return type.cast(entryPath(path).createBasicFileAttributes());
	}

	/**
	 * Reads the "basic" view only: "*" or a list such as "size,lastModifiedTime", with or without
	 * the "basic:" prefix.
	 */
	@Override
	public Map<String, Object> readAttributes(Path path, String attributes, LinkOption... options) throws IOException {
		// For "basic:size", names becomes "size". A colon left after that means another view was
		// asked for, such as "posix:owner", and that is rejected.
		String names = attributes.startsWith("basic:") ? attributes.substring("basic:".length()) : attributes;
		if (names.contains(":")) {
			throw new UnsupportedOperationException("view: " + attributes);
		}
		BasicFileAttributes basic = readAttributes(path, BasicFileAttributes.class, options);
		// A HashMap is used because fileKey may be null, and a HashMap accepts null values.
		Map<String, Object> map = new HashMap<>();
		map.put("lastModifiedTime", basic.lastModifiedTime());
		map.put("lastAccessTime", basic.lastAccessTime());
		map.put("creationTime", basic.creationTime());
		map.put("size", basic.size());
		map.put("isRegularFile", basic.isRegularFile());
		map.put("isDirectory", basic.isDirectory());
		map.put("isSymbolicLink", basic.isSymbolicLink());
		map.put("isOther", basic.isOther());
		map.put("fileKey", basic.fileKey());
		if (!names.equals("*")) {
			// For "size,isDirectory", only those two keys stay in the map. Names that are not
			// basic attributes are dropped silently instead of raising an error.
			map.keySet().retainAll(Arrays.asList(names.split(",")));
		}
		return map;
	}

}
