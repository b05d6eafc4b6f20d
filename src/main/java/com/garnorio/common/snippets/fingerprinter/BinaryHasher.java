/*
 * Fingerprints a byte stream by winnowing. A rolling hash covers each window of K bytes, and the
 * last W window hashes sit in a ring buffer. Each time the buffer's minimum changes, that hash is
 * saved with the start and end byte offsets of its window. The constructor runs the whole pass.
 */
package com.garnorio.common.snippets.fingerprinter;

import java.io.IOException;

class BinaryHasher extends BaseHasher {

    private BinaryFilter filter = null;

    public BinaryHasher(BinaryFilter filt, int k, int w, int gap)
	    throws IOException {
	super(k, w, gap);

	// Must be set before doHashing runs, because doHashing reads from it.
	filter = filt;

	doHashing();
    }

    @Override
	public int getSourceSymbolCount() {
	return filter.symCount();
    }

    public int getByteCount() {
	return filter.byteCount();
    }

    @Override
	protected void doHashing() throws IOException {
	long[] sym_buf = new long[K];
	int[] offs_buf = new int[K];
	long[] hash_buf = new long[W];
	int[] hash_start_buf = new int[W];
	int[] hash_end_buf = new int[W];

	int p = 0, r = 0;
	int min = 0;
	long hashval = 0;
	long c;
	int i;
	int last_sym_pos = 0;

	// Unfilled slots hold Long.MAX_VALUE, so they never become the minimum.
	for (i = 0; i < W; i++)
	    hash_buf[i] = Long.MAX_VALUE;

	for (i = 0; i < K; i++) {
	    c = filter.read();
	    // Input shorter than K bytes saves one hash over whatever was read; empty input saves the
	    // initial zero.
	    if (c < 0) {
		saveHashval(hashval, 1, 0, last_sym_pos);
		return;
	    }
	    sym_buf[p] = c;
	    offs_buf[p] = filter.currentOffset();
	    last_sym_pos = offs_buf[p];
	    p = (p + 1) % K;
	    hashval = hash(hashval, c);
	}
	saveHashval(hashval, 1, 0, last_sym_pos);

	// let r denote (virtual) position ri in rotating buffer
	hash_buf[0] = hashval;
	hash_start_buf[0] = 0;
	hash_end_buf[0] = last_sym_pos;

	while ((c = filter.read()) >= 0) {
	    sym_buf[p] = c;
	    offs_buf[p] = filter.currentOffset();
	    last_sym_pos = offs_buf[p];
	    p = (p + 1) % K;

	    r = (r + 1) % W;
	    hashval = hash(hashval, c);
	    hash_buf[r] = hashval;
	    // After p advances it points at the oldest byte in the window, e.g. with K=3, after
	    // reading offset 3 it holds offset 1.
	    hash_start_buf[r] = offs_buf[p];
	    hash_end_buf[r] = last_sym_pos;

	    if (min == r) {
		// The old min was overwritten; find new index of min
		for (i = (r - 1 + W) % W; i != r; i = (i - 1 + W) % W) {
		    if (hash_buf[i] < hash_buf[min])
			min = i;
		}
		saveHashval(hash_buf[min], 1, hash_start_buf[min], hash_end_buf[min]);
	    } else if (hash_buf[r] <= hash_buf[min]) {
		min = r;
		saveHashval(hash_buf[min], 1, hash_start_buf[min], hash_end_buf[min]);
	    }
	}
    }
}
