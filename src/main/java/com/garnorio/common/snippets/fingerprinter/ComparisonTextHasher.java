/*
 * Text hasher variant that also records each hash's end position, and skips a hash whose value and
 * line both equal the previous saved one.
 */
package com.garnorio.common.snippets.fingerprinter;

import java.io.IOException;

class ComparisonTextHasher extends TextHasher {

    public ComparisonTextHasher(SourceFilter filt, int k, int w, int gap)
	    throws IOException {
	super(filt, k, w, gap);
    }

    @Override
	 protected void saveHashval(long h, int l, int s, int e) {
	 if ((h == last_hash) && (l == last_line))
	 return;
	 fingerprints.add(new DebugGenericFingerprint(h, l, s, e));
	 last_hash = h;
	 last_line = l;
	 }
}
