/*
 * Common view of one fingerprint: its hash, line, offset and CSV form.
 */
package com.garnorio.common.snippets.fingerprinter;

public interface Fingerprint extends Comparable<Fingerprint> {
	public long getHash();
	public int getLine();
	public int getOffset();
	public String toCsvString();
}
