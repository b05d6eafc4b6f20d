package com.garnorio.scanframework;

import java.io.IOException;

/**
 * Thrown when the content of a resource is larger than the configured maximum.
 */
public class ResourceSizeLimitExceededException extends IOException {
	private static final long serialVersionUID = 1L;

	public ResourceSizeLimitExceededException(long maxSize, long size) {
		super("resource size " + size + " exceeds the limit of " + maxSize + " bytes");
	}
}
