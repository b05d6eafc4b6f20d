package com.garnorio.common.snippets.fingerprinter;

import java.io.IOException;

/* Winnowing over the symbols of a source filter, like BinaryHasher, recording for each fingerprint the
 * line of the first symbol of its range.
 */
class TextHasher extends BaseHasher {

    private SourceFilter filter = null;

    /**
     * Hashing runs in the constructor, so the filter is fully consumed by the time the object
     * exists.
     */
    public TextHasher(SourceFilter filt, int k, int w, int gap)
	    throws IOException {
	super(k, w, gap);

	filter = filt;

	doHashing();
    }

    @Override
	public int getSourceSymbolCount() {
	return filter.symCount();
    }

    @Override
	protected void doHashing() throws IOException {
	int[] offs_buf = new int[K];
	int[] line_buf = new int[K];
	long[] hash_buf = new long[W];
	int[] hash_start_buf = new int[W];
	int[] hash_end_buf = new int[W];
	int[] hash_line_buf = new int[W];

	int p = 0, r = 0;
	int min = 0;
	long hashval = 0;
	long c;
	int i;
	int last_sym_pos = 0;
	int first_line = 1;

	for (i = 0; i < W; i++)
	    hash_buf[i] = Long.MAX_VALUE;

	// Inputs shorter than K symbols still yield one fingerprint for whatever was read.
	for (i = 0; i < K; i++) {
	    c = filter.read();
	    if (c < 0) {
		saveHashval(hashval, first_line, offs_buf[0], last_sym_pos);
		return;
	    }
	    offs_buf[p] = filter.currentOffset();
	    line_buf[p] = filter.currentLine();
	    if (i == 0)
		first_line = line_buf[p];
	    last_sym_pos = offs_buf[p];
	    p = (p + 1) % K;
	    hashval = hash(hashval, c);
	}
	saveHashval(hashval, first_line, offs_buf[0], last_sym_pos);

	hash_buf[0] = hashval;
	hash_start_buf[0] = offs_buf[0];
	hash_end_buf[0] = last_sym_pos;
	hash_line_buf[0] = first_line;

	while ((c = filter.read()) >= 0) {
	    offs_buf[p] = filter.currentOffset();
	    line_buf[p] = filter.currentLine();
	    last_sym_pos = offs_buf[p];
	    p = (p + 1) % K;

	    r = (r + 1) % W;
	    hashval = hash(hashval, c);
	    hash_buf[r] = hashval;
	    // p now points at the oldest symbol of the range this hash covers.
	    hash_start_buf[r] = offs_buf[p];
	    hash_end_buf[r] = last_sym_pos;
	    hash_line_buf[r] = line_buf[p];

	    if (min == r) {
		for (i = (r - 1 + W) % W; i != r; i = (i - 1 + W) % W) {
		    if (hash_buf[i] < hash_buf[min])
			min = i;
		}
		saveHashval(hash_buf[min], hash_line_buf[min], hash_start_buf[min], hash_end_buf[min]);
	    } else if (hash_buf[r] <= hash_buf[min]) {
		min = r;
		saveHashval(hash_buf[min], hash_line_buf[min], hash_start_buf[min], hash_end_buf[min]);
	    }
	}
    }
}
