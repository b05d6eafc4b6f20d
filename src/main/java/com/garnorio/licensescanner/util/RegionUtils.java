/*
 * Tests whether two Regionable items share at least one byte, treating start and end bytes as
 * inclusive. When trace logging is enabled, it also logs the outcome of each comparison.
 */
package com.garnorio.licensescanner.util;

import com.garnorio.licensescanner.beans.pojo.Regionable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Utility methods for regions, compared by their byte ranges
 * in the scanned file.
 */

public class RegionUtils {

	private static Logger log = LoggerFactory.getLogger(RegionUtils.class);

	/**
	 * Because the bounds are inclusive, (0,10) and (10,20) overlap, but (0,9) and (10,20) do not.
	 * A null argument throws NullPointerException.
	 */
	public static boolean overlapsByByteOffset(Regionable region1, Regionable region2) {
		if(log.isTraceEnabled()) {
			if(
					region1.getStartByte() <= region2.getEndByte() &&
					region1.getEndByte() >= region2.getStartByte()) {				
				log.trace(" region (" + region1.getStartByte() + ", " + region1.getEndByte() + ")" +
						" overlaps region (" + region2.getStartByte() + ", " + region2.getEndByte() + ")");
			} else {
				log.trace(" region (" + region1.getStartByte() + ", " + region1.getEndByte() + ")" +
						" DOES NOT overlap region (" + region2.getStartByte() + ", " + region2.getEndByte() + ")");
			}
		}
		return (
				region1.getStartByte() <= region2.getEndByte() &&
				region1.getEndByte() >= region2.getStartByte());
	}

}
