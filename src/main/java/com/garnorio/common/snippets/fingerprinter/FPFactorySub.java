/*
 * Builds a winnowing fingerprint list from a file, a byte array or a Reader. Every entry point
 * goes through generateFingerprints, which wraps the reader in a text filter, hands it to a hasher
 * and returns that hasher's list. A "java" or "c" pattern type first strips import or include
 * lines.
 */
package com.garnorio.common.snippets.fingerprinter;

import java.io.ByteArrayInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Path;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Creates fingerprint collections for input documents.
 */
public class FPFactorySub {

	private final int k;
	private final int w;
	private final int maxBlockGap;

	/**
	 * These values match DEFAULT_K, DEFAULT_W and DEFAULT_MAX_BLOCK_GAP in FingerprintMgrConst.
	 */
	public FPFactorySub() {
		k = 32;
		w = 96;
		maxBlockGap = 15;
	}

	public List<Fingerprint> getFingerprints(final Path file) throws IOException {
		// An empty type selects no prefix, so every line is hashed.
		return getFingerprints("", file);
	}

	public List<Fingerprint> getFingerprints(final String patternfiletype,final Path file) throws IOException {
		// FileReader decodes with the platform default charset; try-with-resources closes it once
		// generateFingerprints returns.
		try(Reader rdr = new FileReader(file.toFile()) ) {
			return generateFingerprints(patternfiletype,rdr);
		}
	}

	public List<Fingerprint> getFingerprints(final byte[] bytes) throws IOException {
		return getFingerprints("", bytes);
	}

	public List<Fingerprint> getFingerprints(final String patternfiletype,final byte[] bytes) throws IOException {
		// The bytes are decoded as characters with the default charset, not hashed as raw bytes.
		try(Reader rdr = new InputStreamReader(new ByteArrayInputStream(bytes))) {
			return generateFingerprints(patternfiletype, rdr);
		}
	}

	public List<Fingerprint> getFingerprints(final Reader rdr) throws IOException {
		return generateFingerprints("", rdr);
	}

	private BaseFilter makeFilter(final String patternfiletype, final Reader rdr) throws IOException {
		SourceFilter filter;
		BaseFilter result;
		String filterPrefix = getFilterPrefixFromPatternType(patternfiletype);

		// StringUtils.isEmpty is true for both null and "".
		if(StringUtils.isEmpty(patternfiletype) || StringUtils.isEmpty(filterPrefix)) {
			filter = new TextFilter(rdr);
		} else {
			// Each line beginning with the prefix becomes a single newline, so later lines keep
			// their line count.
			filter = new TextFilter(new LineStartsWithFilterReader(rdr, filterPrefix));
		}

		result = filter;
		return result;
	}

	private String getFilterPrefixFromPatternType(final String patternfiletype) {
		String filterPrefix;

		// Matching is case-sensitive, so "Java" falls to the default and gets no prefix.
		switch (patternfiletype) {
		case "java":
			filterPrefix = "import ";
			break;
		case "c":
			filterPrefix = "#include";
			break;
		default:
			filterPrefix = null;
		break;
		}
		return filterPrefix;
	}

	private Fingerprinter makeFingerprinter(final BaseFilter filter) throws IOException {
		Fingerprinter result;

		// Both branches of makeFilter build a TextFilter, so this branch is the one taken from
		// generateFingerprints.
		if (filter instanceof SourceFilter) {
			result = new TextHasher((SourceFilter) filter, k, w, maxBlockGap);
		} else if (filter instanceof BinaryFilter) {
			result = new BinaryHasher((BinaryFilter) filter, k, w, maxBlockGap);
		} else {
			result = null;
		}

		return result;
	}

	private List<Fingerprint> generateFingerprints(final String patternfiletype, final Reader rdr) throws IOException  {
		List<Fingerprint> result;
		BaseFilter filter;
		Fingerprinter fingerprinter;


		filter = makeFilter(patternfiletype, rdr);
		fingerprinter = makeFingerprinter(filter);
		result = fingerprinter.getFingerprints();

		return result;
	}
}
