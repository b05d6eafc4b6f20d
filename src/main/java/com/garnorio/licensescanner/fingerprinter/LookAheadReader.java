package com.garnorio.licensescanner.fingerprinter;

import java.io.IOException;
import java.io.Reader;

/**
 * A Reader wrapper that can peek at characters ahead of the current one without consuming them.
 */
public class LookAheadReader {

	private Reader reader;
	private StringBuilder ahead = new StringBuilder();

	public LookAheadReader(Reader reader) {
		this.reader = reader;
	}

	/**
	 * @return the next character, or -1 at the end of the stream
	 */
	public int read() throws IOException {
		if (ahead.length() > 0) {
			char c = ahead.charAt(0);
			ahead.deleteCharAt(0);
			return c;
		}
		return reader.read();
	}

	/**
	 * @return the n-th character after the current one (n = 1 is the next one read), or -1 if the
	 *         stream ends before it; nothing is consumed
	 */
	public int lookAhead(int n) throws IOException {
		while (ahead.length() < n) {
			int c = reader.read();
			if (c == -1) {
				return -1;
			}
			ahead.append((char) c);
		}
		return ahead.charAt(n - 1);
	}

	public boolean ready() throws IOException {
		return ahead.length() > 0 || reader.ready();
	}

	public void close() throws IOException {
		reader.close();
	}
}
