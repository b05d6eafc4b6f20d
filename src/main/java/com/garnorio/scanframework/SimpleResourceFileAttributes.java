/*
 * Immutable attribute holder that joins a resource identifier, an archive flag and a content type
 * with standard file attributes. The hierarchical identifier is derived from the identifier once,
 * at construction. Every BasicFileAttributes query forwards to the delegate through
 * basicFileAttributes().
 */
package com.garnorio.scanframework;

import com.garnorio.common.value.HID;
import com.google.common.base.Preconditions;
import com.google.common.net.MediaType;

import java.net.URI;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;

class SimpleResourceFileAttributes implements ResourceFileAttributes {
	private final URI identifier;
	private final HID hierarchicalIdentifier;
	private final boolean archive;
	private final MediaType contentType;
	private final BasicFileAttributes delegate;
	
	/**
	 * Rejects a null identifier, content type or delegate with the given messages, and archive may
	 * be either value.
	 */
	SimpleResourceFileAttributes(URI identifier, boolean archive, MediaType contentType, BasicFileAttributes delegate) {
		this.identifier = Preconditions.checkNotNull(identifier, "identifier must not be null");
		this.archive = archive;
		this.contentType = Preconditions.checkNotNull(contentType, "content type must not be null");
		this.delegate = Preconditions.checkNotNull(delegate, "BasicFileAttributes must not be null");
		// Computed once here, so hierarchicalIdentifier() returns the same instance on every call.
		this.hierarchicalIdentifier = HID.from(identifier);
	}

	/**
	 * Protected, so a subclass can supply the delegate used by all the forwarding getters below.
	 */
	protected BasicFileAttributes basicFileAttributes() {
		return delegate;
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
		return archive;
	}

	@Override
	public MediaType contentType() {
		return contentType;
	}

	@Override
	public FileTime lastModifiedTime() {
		return basicFileAttributes().lastModifiedTime();
	}

	@Override
	public FileTime lastAccessTime() {
		return basicFileAttributes().lastAccessTime();
	}

	@Override
	public FileTime creationTime() {
		return basicFileAttributes().creationTime();
	}

	@Override
	public boolean isRegularFile() {
		return basicFileAttributes().isRegularFile();
	}

	@Override
	public boolean isDirectory() {
		return basicFileAttributes().isDirectory();
	}

	@Override
	public boolean isSymbolicLink() {
		return basicFileAttributes().isSymbolicLink();
	}

	@Override
	public boolean isOther() {
		return basicFileAttributes().isOther();
	}

	@Override
	public long size() {
		// Reports the delegate's size unchanged, with no check against the content actually held.
		return basicFileAttributes().size();
	}

	@Override
	public Object fileKey() {
		return basicFileAttributes().fileKey();
	}
}
