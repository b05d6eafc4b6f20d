package com.garnorio.licensescanner.comparator;

import com.garnorio.licensescanner.beans.pojo.BucketMatch;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Comparator for sorting bucket matches, strongest match first, then most fingerprints first.
 * Note that this comparator imposes orderings that are inconsistent with equals.
 */
public class BucketMatchinessComparator implements Comparator<BucketMatch>, Serializable {

	private static final long	serialVersionUID	= -262948353733790700L;

	@Override
	public int compare(BucketMatch bm1, BucketMatch bm2) {
		// Returning 1 when bm1 is weaker moves bm1 later, so the strongest match sorts first.
		// Strength is compared with primitive operators, so NaN strengths would compare as ties.
		if (bm1.getMatchStrength() < bm2.getMatchStrength()) {
			return 1;
		} else if (bm1.getMatchStrength() > bm2.getMatchStrength()) {
			return -1;
		} else if (bm1.getFingerprints().size() < bm2.getFingerprints().size()) {
			return 1;
		} else if (bm1.getFingerprints().size() > bm2.getFingerprints().size()) {
			return -1;
		} else {
			return 0;
		}
		
	}

	/**
	 * Normal comparator for bucket matches. This is inconsistent with equality,
	 * so use with caution!
	 * 
	 * @param a first match
	 * @param b second match
	 * @return 1 if a ranks after b, -1 if a ranks before b, otherwise 0
	 */
	public int basic_compare(BucketMatch a, BucketMatch b) {
		
		// This repeats compare exactly, so any change to the ordering must be made in both places.
		if (a.getMatchStrength() < b.getMatchStrength()) {
			return 1;
		} else if (a.getMatchStrength() > b.getMatchStrength()) {
			return -1;
		} else if (a.getFingerprints().size() < b.getFingerprints().size()) {
			return 1;
		} else if (a.getFingerprints().size() > b.getFingerprints().size()) {
			return -1;
		} else {
			return 0;
		}
	}

}
