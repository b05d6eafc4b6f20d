package com.garnorio.licensescanner.comparator;

import com.garnorio.licensescanner.beans.pojo.VSLFamilyBean;

import java.util.Comparator;

/**
 * This comparator sorts VSLs in reverse order of the VSL length. 
 *
 */
public class VSLFamilyLargestFirstComparator implements Comparator<VSLFamilyBean> {

	
	/**
	 * This comparator sorts VSLs in reverse order of the VSL length. 
	 * 
	 * @param o1 first VSL family
	 * @param o2 second VSL family
	 * @return 1 if o1 is shorter, -1 if o1 is longer, otherwise 0
	 */
	@Override
	public int compare(VSLFamilyBean o1, VSLFamilyBean o2) {

		// Longer VSL arrays return -1 and sort first. Only array length counts, so families with
		// equal-length VSLs tie regardless of content. A null family or a null VSL array throws
		// NullPointerException.
		if (o1.getVsl().length < o2.getVsl().length) {
			return 1;
		} else if (o1.getVsl().length > o2.getVsl().length) {
			return -1;
		} else
			return 0;
		
		
	}

}
