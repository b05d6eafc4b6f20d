package com.garnorio.common.snippets.fingerprinter;

import java.util.List;

interface Fingerprinter {
	List<Fingerprint> getFingerprints();
	int getSourceSymbolCount();	// Number of words for text, number of bytes for non-text.
}
