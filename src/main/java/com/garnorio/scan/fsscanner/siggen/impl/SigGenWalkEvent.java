/*
 * Carries one step of a file-tree walk: the event type, the path, and either the entry's
 * attributes or the IOException met while reading it. Instances are immutable.
 */
package com.garnorio.scan.fsscanner.siggen.impl;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;

public class SigGenWalkEvent {
	private final SigGenWalkEventType eventType;

	private final Path path;

	private final BasicFileAttributes attributes;

	private final IOException exception;

	/**
	 * Both public constructors delegate here, each setting one of attributes and exception and
	 * leaving the other null.
	 */
	private SigGenWalkEvent(final SigGenWalkEventType eventType, final Path path, final BasicFileAttributes attributes, final IOException exception) {
		this.eventType = eventType;
		this.path = path;
		this.attributes = attributes;
		this.exception = exception;
	}

	public SigGenWalkEvent(final SigGenWalkEventType type, final Path file, final BasicFileAttributes attrs) {
		this(type, file, attrs, null);
	}

	public SigGenWalkEvent(final SigGenWalkEventType type, final Path file, final IOException ioe) {
		this(type, file, null, ioe);
	}

	public SigGenWalkEventType getEventType() {
		return eventType;
	}

	public Path getPath() {
		return path;
	}

	public BasicFileAttributes getAttributes() {
		return attributes;
	}

	public IOException getException() {
		return exception;
	}

}
