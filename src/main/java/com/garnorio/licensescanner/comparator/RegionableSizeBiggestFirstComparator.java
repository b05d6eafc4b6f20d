/*
 * Orders Regionables by byte span, end minus start, with the largest span first.
 */
package com.garnorio.licensescanner.comparator;

import com.garnorio.licensescanner.beans.pojo.Regionable;

import java.util.Comparator;

/**
 * Comparator for sorting Regionables, greatest size first
 */
public class RegionableSizeBiggestFirstComparator implements Comparator<Regionable> {

	@Override
	public int compare(Regionable o1, Regionable o2) {
		
		// Example: start 10 and end 40 give a size of 30.
		int size1 = o1.getEndByte() - o1.getStartByte();
		int size2 = o2.getEndByte() - o2.getStartByte();
		
		if (size1 > size2) {
			// The larger size returns -1, so a 30-byte region sorts before a 12-byte one.
			return -1;
		} else if (size1 < size2) {
			return 1;
		} else
			return 0;
	}

}
