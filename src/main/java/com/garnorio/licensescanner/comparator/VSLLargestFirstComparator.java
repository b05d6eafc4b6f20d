package com.garnorio.licensescanner.comparator;

import com.garnorio.licensescanner.beans.pojo.VSLBean;

import java.util.Comparator;

/**
 * This comparator is used to sort VSLs in descending order of the VSL length
 *
 *
 */
public class VSLLargestFirstComparator implements Comparator<VSLBean> {

	@Override
	public int compare(VSLBean o1, VSLBean o2) {
		
		// Descending by VSL array length, with equal lengths tying. A null VSL array throws
		// NullPointerException.
		if (o1.getVsl().length < o2.getVsl().length) {
			return 1;
		} else if (o1.getVsl().length > o2.getVsl().length) {
			return -1;
		} else
			return 0;
		
		
	}

}
