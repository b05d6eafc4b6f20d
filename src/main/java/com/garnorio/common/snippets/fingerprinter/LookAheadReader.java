package com.garnorio.common.snippets.fingerprinter;

import java.io.IOException;
import java.io.Reader;

/* Reader that can peek at up to a fixed number of characters ahead of the next one read.
 */
class LookAheadReader {
	private final Reader input;
	private final int[] buffer;
	private int start = 0;
	private int count = 0;

	public LookAheadReader(Reader in, int size) {
		input = in;
		buffer = new int[Math.max(size, 1)];
	}

	public int read() throws IOException {
		if (count == 0) {
			return input.read();
		}
		int c = buffer[start];
		start = (start + 1) % buffer.length;
		count--;
		return c;
	}

	/**
	 * The i-th character ahead (1 is the one read() returns next), or -1 past the end of input.
	 */
	public int LA(int i) throws IOException {
		if (i < 1 || i > buffer.length) {
			throw new IllegalArgumentException("look-ahead out of range: " + i);
		}
		while (count < i) {
			buffer[(start + count) % buffer.length] = input.read();
			count++;
		}
		return buffer[(start + i - 1) % buffer.length];
	}

	public void close() throws IOException {
		input.close();
	}
}
