/*
 * Orders Regionables by ascending start byte, so a sort puts the earliest region first.
 */
package com.garnorio.licensescanner.comparator;

import com.garnorio.licensescanner.beans.pojo.Regionable;

import java.util.Comparator;

public class RegionableLocationComparator implements Comparator<Regionable> {

	@Override
	public int compare(Regionable o1, Regionable o2) {
		if (o1.getStartByte() < o2.getStartByte())
			return -1;
		else if (o1.getStartByte() > o2.getStartByte())
			return 1;
		
		
		// Regions with the same start byte tie, whatever their end bytes.
		return 0;
	}

}
