/*
 * Reduces a set of VSL beans, or of VSL family beans, to a subset with no overlapping byte ranges,
 * favoring larger items. It copies the set to a list, sorts the list largest first with the
 * matching comparator, and keeps each bean unless its range overlaps one already kept. The two
 * bean types use parallel but separate method pairs.
 */
package com.garnorio.licensescanner.util;

import com.garnorio.licensescanner.beans.pojo.VSLBean;
import com.garnorio.licensescanner.beans.pojo.VSLFamilyBean;
import com.garnorio.licensescanner.comparator.VSLFamilyLargestFirstComparator;
import com.garnorio.licensescanner.comparator.VSLLargestFirstComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VSLUtils {
	
	private static Logger log = LoggerFactory.getLogger(VSLUtils.class);
	
	/**
	 * A null input throws NullPointerException. Example: A(0,100), B(50,60) and C(120,130) are
	 * sorted as A, B, C. A is kept, B is dropped because it overlaps A, and C is kept.
	 */
	public static Set<VSLFamilyBean> retainOnlyLargestOverlappingVSLFams(Set<VSLFamilyBean> foundVSLFamilyBeans) {
		Set<VSLFamilyBean> regions = new HashSet<VSLFamilyBean>();
		List<VSLFamilyBean> longestFirst = new ArrayList<VSLFamilyBean>();
		for(VSLFamilyBean b : foundVSLFamilyBeans) {
			longestFirst.add(b);
		}
		Comparator<VSLFamilyBean> comparator = new VSLFamilyLargestFirstComparator();
		Collections.sort(longestFirst, comparator);
		for(VSLFamilyBean b : longestFirst) {
			if(regions.isEmpty()) {
				regions.add(b);
				continue;
			}
			// A candidate is checked only against beans already kept, so it can survive even if it
			// overlaps a bean that was dropped.
			if(!(vslFamilyBeanOverlaps(regions, b))) {
				regions.add(b);
			}
		}
		return regions;
	}

	/**
	 * A linear scan over the kept beans with inclusive bounds, so touching at one byte counts as
	 * overlap.
	 */
	private static boolean vslFamilyBeanOverlaps(Set<VSLFamilyBean> regions, VSLFamilyBean bean) {
		for(VSLFamilyBean b : regions) {
			if((b.getStartByte() <= bean.getEndByte() &&
				b.getEndByte() >= bean.getStartByte())) {
				if(log.isTraceEnabled()) {
					log.trace("This candidate vsl \"" + new String(bean.getVsl()) + "\" overlaps this longer vsl \"" + new String(b.getVsl()) + "\" (it will be discarded in another step)");
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * The same largest-first, keep-if-no-overlap pass as retainOnlyLargestOverlappingVSLFams,
	 * applied to VSLBean with its own comparator.
	 */
	public static Set<VSLBean> retainOnlyLargestOverlappingVSLs(Set<VSLBean> foundVSLBeans) {
		Set<VSLBean> regions = new HashSet<VSLBean>();
		List<VSLBean> longestFirst = new ArrayList<VSLBean>();
		for(VSLBean b : foundVSLBeans) {
			longestFirst.add(b);
		}
		Comparator<VSLBean> comparator = new VSLLargestFirstComparator();
		Collections.sort(longestFirst, comparator);
		for(VSLBean b : longestFirst) {
			if(regions.isEmpty()) {
				regions.add(b);
				continue;
			}
			if(!(vslBeanOverlaps(regions, b))) {
				regions.add(b);
			}
		}
		return regions;
	}

	/**
	 * The same inclusive overlap scan as vslFamilyBeanOverlaps, applied to VSLBean.
	 */
	private static boolean vslBeanOverlaps(Set<VSLBean> regions, VSLBean bean) {
		for(VSLBean b : regions) {
			if((b.getStartByte() <= bean.getEndByte() &&
				b.getEndByte() >= bean.getStartByte())) {
				if(log.isTraceEnabled()) {
					log.trace("This candidate vsl \"" + new String(bean.getVsl()) + "\" overlaps this longer vsl \"" + new String(b.getVsl()) + "\" (it will be discarded in another step)");
				}
				return true;
			}
		}
		return false;
	}
}
