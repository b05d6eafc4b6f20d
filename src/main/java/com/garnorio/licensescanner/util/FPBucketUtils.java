/*
 * Reads index bounds from buckets, which are lists of MatchedFPPair, and from lists of buckets,
 * using either the scanned-side or the variant-side fingerprint index. A bound is taken from the
 * first pair of the first bucket or the last pair of the last bucket, so it is the true minimum or
 * maximum only when pairs are in ascending order. Built on these bounds are combining buckets,
 * closed-interval overlap tests, and finding the largest bucket. Any empty list passed to the
 * bound getters throws IndexOutOfBoundsException.
 */
package com.garnorio.licensescanner.util;

import com.garnorio.licensescanner.beans.pojo.BucketMatch;
import com.garnorio.licensescanner.beans.pojo.MatchedFPPair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * This class embeds some handy utility methods for regions made up of buckets,
 * lists of buckets. 
 *  
 * @see Region
 */
public class FPBucketUtils {
	
	/**
	 * The logger is used only for trace output in overlapsByScannedIdx.
	 */
	private static Logger log = LoggerFactory.getLogger(FPBucketUtils.class);

	
	/**
	 * Reads the first pair of the first bucket; an empty outer list or an empty first bucket
	 * throws IndexOutOfBoundsException.
	 */
	public static int getBucketsFirstScannedIdx(List<List<MatchedFPPair>> buckets) {
		return buckets.get(0).get(0).getScannedFP().getIdx();
	}
	
	/**
	 * Mirrors the first-index getter: it reads the last pair of the last bucket, with the same
	 * failure on empty lists.
	 */
	public static int getBucketsLastScannedIdx(List<List<MatchedFPPair>> buckets) {
		int lastBucketIdx = buckets.size() - 1;
		List<MatchedFPPair> lastBucket = buckets.get(lastBucketIdx);
		int lastMatchedFPPairIdx = lastBucket.size() - 1;
		return lastBucket.get(lastMatchedFPPairIdx).getScannedFP().getIdx();
	}

	
	/**
	 * The variant-side counterpart of getBucketsFirstScannedIdx.
	 */
	public static int getBucketsFirstVariantIdx(List<List<MatchedFPPair>> buckets) {
		return buckets.get(0).get(0).getVariantFP().getIdx();
	}
	
	public static int getBucketsLastVariantIdx(List<List<MatchedFPPair>> buckets) {
		int lastBucketIdx = buckets.size() - 1;
		List<MatchedFPPair> lastBucket = buckets.get(lastBucketIdx);
		int lastMatchedFPPairIdx = lastBucket.size() - 1;
		return lastBucket.get(lastMatchedFPPairIdx).getVariantFP().getIdx();
	}


	/**
	 * The result is end minus start, not an inclusive count: a first index of 10 and a last of 25
	 * give 15, not 16.
	 */
	public static int getBucketsScannedRegionSize(List<List<MatchedFPPair>> buckets) {
		return FPBucketUtils.getBucketsLastScannedIdx(buckets) - FPBucketUtils.getBucketsFirstScannedIdx(buckets);
	}

	
	/**
	 * The single-bucket getters below read the first or last pair of one bucket and throw on an
	 * empty bucket.
	 */
	public static int getFirstScannedIdx(List<MatchedFPPair> bucket) {
		return bucket.get(0).getScannedFP().getIdx();
	}
	
	public static int getLastScannedIdx(List<MatchedFPPair> bucket) {
		int lastMatchedFPPairIdx = bucket.size() - 1;
		return bucket.get(lastMatchedFPPairIdx).getScannedFP().getIdx();
	}

	
	public static int getFirstVariantIdx(List<MatchedFPPair> bucket) {
		return bucket.get(0).getVariantFP().getIdx();
	}
	
	public static int getLastVariantIdx(List<MatchedFPPair> bucket) {
		int lastMatchedFPPairIdx = bucket.size() - 1;
		return bucket.get(lastMatchedFPPairIdx).getVariantFP().getIdx();
	}


	/**
	 * Concatenates the buckets in list order; a single bucket is returned as is,
	 * and null or no buckets give null.
	 */
	public static List<MatchedFPPair> combine(List<List<MatchedFPPair>> buckets) {
		if(buckets == null || buckets.size() == 0) {
			return null;
		}
		if(buckets.size() == 1) {
			// The one bucket is returned by reference, not copied, so changing the result changes
			// the caller's bucket.
			return buckets.get(0);
		}
		List<MatchedFPPair> combinedBuckets = new ArrayList<MatchedFPPair>();
		for(List<MatchedFPPair> bucket : buckets) {
			// Pairs keep bucket order and then in-bucket order; duplicates across buckets are
			// kept.
			combinedBuckets.addAll(bucket);
		}
		return combinedBuckets;
	}


	/**
	 * Both ranges are treated as closed intervals, so touching at one index counts as overlap:
	 * (3,7) and (7,9) overlap, but (3,6) and (7,9) do not. The trace branch evaluates the same
	 * test only for logging, and the return evaluates it again.
	 */
	public static boolean overlapsByScannedIdx(List<MatchedFPPair> bucket1, List<MatchedFPPair> bucket2) {
		if(log.isTraceEnabled()) {
			if(
					FPBucketUtils.getFirstScannedIdx(bucket1) <= FPBucketUtils.getLastScannedIdx(bucket2) &&
					FPBucketUtils.getLastScannedIdx(bucket1) >= FPBucketUtils.getFirstScannedIdx(bucket2)) {
				log.trace(" bucket (" + FPBucketUtils.getFirstScannedIdx(bucket1) + ", " + FPBucketUtils.getLastScannedIdx(bucket1) + ")" +
					" overlaps bucket (" + FPBucketUtils.getFirstScannedIdx(bucket2) + ", " + FPBucketUtils.getLastScannedIdx(bucket2) + ")");
			} else {
				log.trace(" bucket (" + FPBucketUtils.getFirstScannedIdx(bucket1) + ", " + FPBucketUtils.getLastScannedIdx(bucket1) + ")" +
					" does NOT overlap bucket (" + FPBucketUtils.getFirstScannedIdx(bucket2) + ", " + FPBucketUtils.getLastScannedIdx(bucket2) + ")");
			}
		}
		return (
				FPBucketUtils.getFirstScannedIdx(bucket1) <= FPBucketUtils.getLastScannedIdx(bucket2) &&
				FPBucketUtils.getLastScannedIdx(bucket1) >= FPBucketUtils.getFirstScannedIdx(bucket2));
	}


	/**
	 * The same closed-interval test on variant indices, without logging.
	 */
	public static boolean overlapsByVariantIdx(List<MatchedFPPair> bucket1, List<MatchedFPPair> bucket2) {
		
		return (
				FPBucketUtils.getFirstVariantIdx(bucket1) <= FPBucketUtils.getLastVariantIdx(bucket2) &&
				FPBucketUtils.getLastVariantIdx(bucket1) >= FPBucketUtils.getFirstVariantIdx(bucket2));
	}
	
	
	/**
	 * Walks every bucket of every map value, skipping null or empty lists, and returns the largest
	 * pair count; it returns 0 when there is nothing to measure.
	 */
	public static int getLargestBucketSize(Map<Integer, List<List<MatchedFPPair>>> nonOverlappingBucketsWithEnoughFPsPerVariant) {
		if(nonOverlappingBucketsWithEnoughFPsPerVariant == null || nonOverlappingBucketsWithEnoughFPsPerVariant.isEmpty()) {
			return 0;
		}
		int largestBucketSize = 0;
		for(List<List<MatchedFPPair>> buckets : nonOverlappingBucketsWithEnoughFPsPerVariant.values()) {
			if(buckets == null || buckets.size() == 0) continue;
			for(List<MatchedFPPair> bucket : buckets) {
				if(bucket == null || bucket.size() == 0) continue;
				if(bucket.size() > largestBucketSize) {
					largestBucketSize = bucket.size();
				}
			}
		}
		return largestBucketSize;
	}


	/**
	 * Measures each BucketMatch by the size of its fingerprint list, skipping null or empty
	 * entries; it returns 0 for a null or empty region.
	 */
	public static int getLargestBucketSize(List<BucketMatch> region) {
		if(region == null || region.isEmpty()) {
			return 0;
		}
		int largestBucketSize = 0;
		for(BucketMatch bucket : region) {
			if(bucket == null || bucket.getFingerprints() == null || bucket.getFingerprints().size() == 0) continue;
			if(bucket.getFingerprints().size() > largestBucketSize) {
				largestBucketSize = bucket.getFingerprints().size();
			}
		}
		return largestBucketSize;
	}
}
