/*
 * Reads the FINGERPRINTS triple from an asset and builds a FingerprintScanNodeView. The result is
 * empty when the attribute is absent. The triple's left and middle pass through as the unmatched
 * URI and the hash, and the fingerprint list is rendered as one bracketed text string.
 */
package com.garnorio.scan.fsscanner.impl;

import com.garnorio.common.snippets.fingerprinter.Fingerprint;
import com.garnorio.scan.api.FingerprintScanNodeView;
import com.garnorio.scan.fsscanner.scan.fingerprint.FileFingerprint;
import com.garnorio.scanframework.Asset;
import com.garnorio.scanframework.StandardAssetAttributes;
import com.google.common.base.MoreObjects;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Triple;

import rx.functions.Func1;

/**
 * Transforms an {@link Asset} carrying fingerprints to a
 * {@link FingerprintScanNodeView}.
 */
public class FingerprintNodeConverter implements Func1<Asset, Optional<FingerprintScanNodeView>> {

	private FingerprintNodeConverter() {
	}

	public static FingerprintNodeConverter create() {
		return new FingerprintNodeConverter();
	}

	@Override
	public Optional<FingerprintScanNodeView> call(Asset asset) {
		Triple<String, String, List<Fingerprint>> triple = asset.get(FileFingerprint.FINGERPRINTS);
		// A null triple means the asset carries no fingerprint data.
		if (triple != null) {
			String unmatchedUri = triple.getLeft();
			String hash = triple.getMiddle();
			// A null list is treated as empty, which renders as "[]".
			List<Fingerprint> list = MoreObjects.firstNonNull(triple.getRight(), Collections.<Fingerprint>emptyList());
			// Each fingerprint is wrapped in brackets and the whole list is wrapped again.
			// Example: CSV strings "a,b" and "c" give "[[a,b],[c]]".
			String fingerprints = list.stream()
					.map(fp -> "[" + fp.toCsvString() + "]")
					.collect(Collectors.joining(",", "[", "]"));
			// Precondition: SHA1_ASCII_PRINTABLE is present on any asset that has FINGERPRINTS,
			// since toString() is called on it directly.
			String cleanSha1 = asset.get(StandardAssetAttributes.SHA1_ASCII_PRINTABLE).toString();
			return Optional.of(new FingerprintScanNodeView(unmatchedUri, hash, fingerprints, cleanSha1));
		}
		return Optional.empty();
	}

}
