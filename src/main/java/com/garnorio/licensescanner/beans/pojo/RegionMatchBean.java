/*
 * Holds three lists of match results, two of MatchedVariantBean and one of BucketMatch. Callers
 * fill them one item at a time through the add methods, or replace them whole through the setters.
 */
package com.garnorio.licensescanner.beans.pojo;

import java.util.ArrayList;
import java.util.List;

public class RegionMatchBean {

	/**
	 * Each list starts empty rather than null, so the add methods work right after construction.
	 */
	private List<MatchedVariantBean> vslFams = new ArrayList<MatchedVariantBean>();
	private List<MatchedVariantBean> vsls = new ArrayList<MatchedVariantBean>();
	private List<BucketMatch> bucketMatches = new ArrayList<BucketMatch>();

	public RegionMatchBean() {

	}

	public List<MatchedVariantBean> getVslFams() {
		return vslFams;
	}

	public void setVslFams(List<MatchedVariantBean> vslFams) {
		this.vslFams = vslFams;
	}

	public List<MatchedVariantBean> getVsls() {
		return vsls;
	}

	public void setVsls(List<MatchedVariantBean> vsls) {
		this.vsls = vsls;
	}

	public List<BucketMatch> getBucketMatches() {
		return bucketMatches;
	}

	public void setBucketMatches(List<BucketMatch> bucketMatches) {
		this.bucketMatches = bucketMatches;
	}

	/**
	 * Appends to whatever list is currently held, including one passed earlier to setVslFams, so
	 * that caller's list changes too.
	 */
	public void addVslFam(MatchedVariantBean mvb) {
		vslFams.add(mvb);
	}

	public void addVsl(MatchedVariantBean mvb) {
		vsls.add(mvb);
	}

	public void addBucketMatch(BucketMatch bucketMatch) {
		bucketMatches.add(bucketMatch);
	}

}
