package com.garnorio.common.snippets.fingerprinter;

import java.io.IOException;
import java.io.Reader;

/* Filter over source text: its symbols are the characters other than white space, so layout changes do
 * not change fingerprints. It counts the words (runs of such characters) and the lines.
 */
class TextFilter implements SourceFilter {
	private final Reader input;
	private int charOffset = -1;
	private int symbolOffset = -1;
	private int line = 1;
	private int symbolLine = 1;
	private int wordCount = 0;
	private boolean inWord = false;
	private boolean lastWasCR = false;

	public TextFilter(Reader in) {
		input = in;
	}

	@Override
	public int read() throws IOException {
		int c;
		while ((c = input.read()) >= 0) {
			charOffset++;
			// CR, LF and CRLF each end one line.
			if (c == '\n' && !lastWasCR || c == '\r') {
				line++;
			}
			lastWasCR = c == '\r';
			if (Character.isWhitespace(c)) {
				inWord = false;
			} else {
				if (!inWord) {
					wordCount++;
					inWord = true;
				}
				symbolOffset = charOffset;
				symbolLine = line;
				return c;
			}
		}
		return -1;
	}

	@Override
	public void close() throws IOException {
		input.close();
	}

	@Override
	public boolean ready() throws IOException {
		return input.ready();
	}

	// Offset (in characters) of the most recently read symbol.
	@Override
	public int currentOffset() {
		return symbolOffset;
	}

	@Override
	public int currentLine() {
		return symbolLine;
	}

	@Override
	public int symCount() {
		return wordCount;
	}
}
