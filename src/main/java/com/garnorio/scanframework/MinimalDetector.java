package com.garnorio.scanframework;

import java.io.IOException;
import java.io.InputStream;

import org.apache.tika.detect.Detector;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.apache.tika.mime.MimeTypes;

/**
 * Content type detection by the magic bytes and name patterns of the MIME types tika-core knows, without the
 * detectors of the parser modules.
 */
final class MinimalDetector implements Detector {
	private static final long serialVersionUID = 1L;

	private final MimeTypes mimeTypes = MimeTypes.getDefaultMimeTypes();

	/** The number of leading bytes detection looks at. */
	int getMinLength() {
		return mimeTypes.getMinLength();
	}

	@Override
	public MediaType detect(InputStream input, Metadata metadata) throws IOException {
		return mimeTypes.detect(input, metadata);
	}
}
