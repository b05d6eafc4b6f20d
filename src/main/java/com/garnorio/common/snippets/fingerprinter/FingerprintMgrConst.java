/*
 * Shared settings: mutable static flags plus default fingerprint parameters.
 */
package com.garnorio.common.snippets.fingerprinter;

public final class FingerprintMgrConst {

	private FingerprintMgrConst() {
	}
	
    /**
     * These are public and non-final, so any code can change them for every user at run time.
     */
    public static boolean debug = false;
    public static boolean coalesce_timing = false;
    public static boolean request_timing = false;
    public static boolean terse = false;

	public static final int DEFAULT_K = 32;
	public static final int DEFAULT_W = 96;
	public static final int DEFAULT_MIN_BLOCK_GAP = 5;
	public static final int DEFAULT_MAX_BLOCK_GAP = 15;
	public static final int DEFAULT_BLOCK_COUNT_THRESHHOLD = 8;
}
