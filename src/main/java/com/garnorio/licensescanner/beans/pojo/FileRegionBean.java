/*
 * Describes a span of a scanned file by its first and last fingerprint indexes, with the raw
 * matched pairs found there, keyed by license variant ID. overlaps and merge let a caller join
 * intersecting regions: merge widens the span to cover both and takes in the other region's
 * results. As a Comparator it orders regions by getSize, smallest first.
 * orderdMatchStrengthResults is only stored and returned here.
 */
package com.garnorio.licensescanner.beans.pojo;

import java.io.Serializable;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileRegionBean implements Comparator<FileRegionBean>, Serializable {
	private static final long serialVersionUID = 8491150741541913850L;
	private static Logger log = LoggerFactory.getLogger(FileRegionBean.class); 
	
	private int	firstScannedFPIdx;
	private int	lastScannedFPIdx;
	// key is variant ID
	private Map<Integer, List<List<MatchedFPPair>>> rawMatchResults =
			new HashMap<Integer, List<List<MatchedFPPair>>>();
	List<MatchedVariantBean> orderdMatchStrengthResults = null;

	public int getFirstScannedFPIdx() {
		return firstScannedFPIdx;
	}
	public void setFirstScannedFPIdx(int firstScannedFPIndex) {
		this.firstScannedFPIdx = firstScannedFPIndex;
	}
	public int getLastScannedFPIdx() {
		return lastScannedFPIdx;
	}
	public void setLastScannedFPIdx(int lastScannedFPIndex) {
		this.lastScannedFPIdx = lastScannedFPIndex;
	}
	public Map<Integer, List<List<MatchedFPPair>>> getRawMatchResults() {
		return rawMatchResults;
	}
	public void setRawMatchResults(Map<Integer, List<List<MatchedFPPair>>> rawMatchResults) {
		this.rawMatchResults = rawMatchResults;
	}
	public List<MatchedVariantBean> getOrderdMatchStrengthResults() {
		return orderdMatchStrengthResults;
	}
	public void setOrderdMatchStrengthResults(List<MatchedVariantBean> orderdMatchStrengthResults) {
		this.orderdMatchStrengthResults = orderdMatchStrengthResults;
	}
	public void putRawMatchResult(Integer variantID, List<List<MatchedFPPair>> rawMatchResults) {
		this.rawMatchResults.put(variantID, rawMatchResults);
	}
	
	/**
	 * Last index minus first index, so a region from 5 to 9 has size 4 and a region of one
	 * fingerprint has size 0.
	 */
	public int getSize() {
		return this.lastScannedFPIdx - this.firstScannedFPIdx;
	}
	
	/**
	 * Both ends count as inclusive: regions 2–5 and 5–8 overlap because 2 ≤ 8 and 5 ≥ 5, while 2–4
	 * and 5–8 do not, because 4 < 5.
	 */
	public boolean overlaps(FileRegionBean other) {
		log.trace("^^^");
		for (Entry<Integer, List<List<MatchedFPPair>>> e : rawMatchResults.entrySet()) {
			log.trace("licenseVariantID: {}", e.getKey());
		}
		log.trace("this.firstScannedFPIdx: {}", firstScannedFPIdx);
		log.trace("this.lastScannedFPIdx: {}", lastScannedFPIdx);
		log.trace("other.getFirstScannedFPIdx(): {}", other.getFirstScannedFPIdx());
		log.trace("other.getLastScannedFPIdx(): {}", other.getLastScannedFPIdx());
		log.trace("overlap? {}", (firstScannedFPIdx <= other.getLastScannedFPIdx()) &&
				( lastScannedFPIdx >= other.getFirstScannedFPIdx()));
		return (firstScannedFPIdx <= other.getLastScannedFPIdx()) &&
				( lastScannedFPIdx >= other.getFirstScannedFPIdx());
	}
	
	/**
	 * Keeps the smaller first index and the larger last index, so merging 2–5 with 4–9 gives 2–9.
	 * No overlap check is made, so merging disjoint regions also covers the gap between them. For
	 * a variant ID both regions hold, putAll replaces this region's list with the other's instead
	 * of joining the two.
	 */
	public void merge(FileRegionBean other) {
		if (other.getFirstScannedFPIdx() < firstScannedFPIdx)
			firstScannedFPIdx = other.getFirstScannedFPIdx();
		if (other.getLastScannedFPIdx() > lastScannedFPIdx)
			lastScannedFPIdx = other.getLastScannedFPIdx();
		rawMatchResults.putAll(other.getRawMatchResults());
	}
		
	/**
	 * This is used to sort a list of FileRegionBeans by region size in increasing order. 
	 */
	@Override
	public int compare(FileRegionBean left, FileRegionBean right) {
		// Reads only its two arguments, never the instance it is called on; equal sizes return 0,
		// so the sort order of same-sized regions depends on the sort used.
		if (left.getSize() < right.getSize()) {
			return -1;
		} else if (left.getSize() > right.getSize()) {
			return 1;
		} else { // equal
			return 0;
		}
	}
}
