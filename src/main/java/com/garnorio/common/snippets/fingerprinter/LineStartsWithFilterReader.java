package com.garnorio.common.snippets.fingerprinter;

import java.io.IOException;
import java.io.Reader;
import java.nio.CharBuffer;

/* Reader filter for source that drops every line starting with a "prefix" string,
 * leaving only a single newline in its place.
 */
class LineStartsWithFilterReader extends Reader {
	private final LookAheadReader reader;
	private final String prefix;
	/**
	 * Starts true so a prefix on the very first line is also dropped.
	 */
	private boolean lastWasNewline = true;

	public LineStartsWithFilterReader(Reader in, String prefix) throws IOException {
		// The look-ahead depth equals the prefix length, the most nextLineStartsWithPrefix ever
		// peeks.
		this.reader = new LookAheadReader(in, prefix.length());
		this.prefix = prefix;
	}

	// Replace a line that starts with the prefix by a single newline; pass other characters through.
	@Override
	public int read() throws IOException {
		// A dropped line still yields one newline, so line counts downstream keep their numbering.
		if (lastWasNewline && nextLineStartsWithPrefix()) {
			consumeLine();
			return '\n';
		}

		int c = reader.read();
		if ((c == '\n') || (c == '\r')) {
			if (atCRLF(c))
				reader.read(); // consume the second character of a CRLF/LFCR pair as well
			lastWasNewline = true;
			return c;
		}
		lastWasNewline = false;
		return c;
	}

	private boolean nextLineStartsWithPrefix() throws IOException {
		int i;
		// LA is 1-based: LA(1) is the next unread character, compared with prefix.charAt(0).
		for (i = 1; i <= prefix.length(); i++)
			if (reader.LA(i) != prefix.charAt(i - 1))
				return false;
		return true;
	}

	/* consume characters until we hit a CR, LF, or EOF, consuming CRLF if we find it */
	private void consumeLine() throws IOException {
		int c;
		do
			c = reader.read();
		while ((c >= 0) && ((c != '\n') && (c != '\r')));
		if (atCRLF(c))
			reader.read();
	}

	/* Return true if c is a CR or a LF, and the following character is a CR or LF
	 * forming a "CRLF"/"LFCR" sequence (which should only be treated as a single line terminator).
	 */
	private boolean atCRLF(int c) throws IOException {
		int la = reader.LA(1);
		// Numeric 10 and 13 are LF and CR; a CRCR or LFLF pair counts as two line ends.
		return ((c == 10) && (la == 13)) || ((c == 13) && (la == 10));
	}

	@Override
	public void close() throws IOException {
		reader.close();
	}

	// We have to provide implementations for these "pure" methods.

	@Override
	public int read(char[] cbuf, int off, int len) throws IOException {
		int count = 0, index = off;
		for (;count < len; count++) {
			int c = read();
			if (c < 0)
				break;
			cbuf[index++] = (char)c;
		}
		// Returns -1 only when nothing at all was read, matching the Reader contract for end of
		// stream.
		return (count == 0) ? -1 : count;
	}
	@Override
	public int read(CharBuffer target) throws IOException {
		throw new UnsupportedOperationException();
	}
	@Override
	public int read(char[] cbuf) throws IOException {
		throw new UnsupportedOperationException();
	}
	@Override
	public long skip(long n) throws IOException {
		throw new UnsupportedOperationException();
	}
	@Override
	public boolean ready() throws IOException {
		throw new UnsupportedOperationException();
	}
	@Override
	public boolean markSupported() {
		throw new UnsupportedOperationException();
	}
	@Override
	public void mark(int readAheadLimit) throws IOException {
		throw new UnsupportedOperationException();
	}
	@Override
	public void reset() throws IOException {
		throw new UnsupportedOperationException();
	}
}
