package com.garnorio.common.snippets.fingerprinter;

import java.io.IOException;
import java.io.InputStream;

/* Filter over a binary input stream that counts the bytes read.
 */
class BinaryFilter implements BaseFilter {
	private InputStream input = null;
	private int byteCount = 0;

	public BinaryFilter(InputStream in) {
		input = in;
	}

	@Override
	public int read() throws IOException {
		int c = input.read();
		if (c >= 0)
			byteCount++;
		return c;
	}

	@Override
	public void close() throws IOException {
		input.close();
	}

	@Override
	public boolean ready() throws IOException {
		// available() may report 0 while data remains, so false here does not mean end of stream.
		boolean result = (input.available() > 0);
		return result;
	}

	// Offset (in bytes) of the most recently read character.
	@Override
	public int currentOffset() {
		// byteCount counts only successful reads, so after the first byte this is 0, and before
		// any read it is -1.
		return byteCount-1;
	}

	@Override
	public int symCount() {
		return byteCount();
	}

	public int byteCount() {
		return byteCount;
	}
}
