/*
 * Stands in for the attributes of a resource whose file is gone, answering every query with a
 * fixed value so a scan can still report that resource by its identifier. Only the identifier and
 * the hierarchical identifier derived from it differ between instances.
 */
package com.garnorio.scanframework;

import com.garnorio.common.value.HID;
import com.google.common.base.Preconditions;
import com.google.common.net.MediaType;

import java.net.URI;
import java.nio.file.attribute.FileTime;

/**
 * Attributes of a resource whose file no longer exists: no type, size 0 and no times.
 */
final class NoSuchFileResourceFileAttributes implements ResourceFileAttributes {
	private final URI identifier;
	private final HID hierarchicalIdentifier;

	NoSuchFileResourceFileAttributes(URI identifier) {
		this.identifier = Preconditions.checkNotNull(identifier);
		// Derived once at construction, so every call to hierarchicalIdentifier() returns the same
		// value.
		this.hierarchicalIdentifier = HID.from(identifier);
	}

	@Override
	public URI identifier() {
		return identifier;
	}

	@Override
	public HID hierarchicalIdentifier() {
		return hierarchicalIdentifier;
	}

	@Override
	public boolean isArchive() {
		return false;
	}

	@Override
	public MediaType contentType() {
		return MediaType.OCTET_STREAM;
	}

	@Override
	public FileTime lastModifiedTime() {
		return FileTime.fromMillis(0);
	}

	@Override
	public FileTime lastAccessTime() {
		return FileTime.fromMillis(0);
	}

	@Override
	public FileTime creationTime() {
		return FileTime.fromMillis(0);
	}

	@Override
	public boolean isRegularFile() {
		return false;
	}

	@Override
	public boolean isDirectory() {
		return false;
	}

	@Override
	public boolean isSymbolicLink() {
		return false;
	}

	/**
	 * Returning true here, with every other type test false, places the missing file outside the
	 * regular file, directory and link categories.
	 */
	@Override
	public boolean isOther() {
		return true;
	}

	@Override
	public long size() {
		return 0;
	}

	@Override
	public Object fileKey() {
		return null;
	}
}
