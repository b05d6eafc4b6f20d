package com.garnorio.common.snippets.fingerprinter;

/* A quick test class to get access to start and end positions for debugging etc. */
public class DebugGenericFingerprint extends GenericFingerprint {
    private int end_pos = -1;

    public DebugGenericFingerprint(long h, int l, int s, int e) {
	super(h, l, s);

	end_pos = e;
    }

    /**
     * The start position is the offset passed to the base fingerprint.
     */
    public int getStart() {
	return getOffset();
    }

    public int getEnd() {
	return end_pos;
    }
}
