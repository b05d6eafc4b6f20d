package com.garnorio.common.snippets.fingerprinter;

import java.io.IOException;

/* Base interface for filters, shared by the text and the binary input filters.
 */
interface BaseFilter {
	int read() throws IOException;
	void close() throws IOException;
	boolean ready() throws IOException;
	/**
	 * Offset of the most recently read symbol, so -1 before anything has been read.
	 */
	int currentOffset();

	int symCount();		// Max value of "symbols we care about"  (words for text, bytes for binary)
}
