/*
 * Immutable hash, line and offset triple. Instances are ordered by hash alone.
 */
package com.garnorio.common.snippets.fingerprinter;

public class GenericFingerprint implements Fingerprint, Comparable<Fingerprint> {
	private final long hash;
	private final int line;
	private final int offset;

	public GenericFingerprint(long h, int l, int o) {
		hash = h;
		line = l;
		offset = o;
	}

	@Override
	public String toString() {
		return "Hash: " + hash + "   Line: " + line + "  Offset: " + offset;
	}

	@Override
	public long getHash() {
		return hash;
	}
	@Override
	public int getLine() {
		return line;
	}
	@Override
	public int getOffset() {
		return offset;
	}

	@Override
	public String toCsvString() {
		return hash + "," + line + "," + offset;
	}

	@Override
	public int compareTo(Fingerprint o) {
		// Two fingerprints with equal hashes compare as 0 even when their line or offset differ.
		return Long.compare(getHash(), o.getHash());
	}
}
