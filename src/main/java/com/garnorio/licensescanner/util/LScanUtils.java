/*
 * Groups fingerprint bucket matches, VSL beans and VSL family beans into regions by byte-range
 * overlap. All items are gathered as Regionables and sorted biggest first. Each item then joins
 * the first existing region it overlaps, or starts a new region. Finally the regions are sorted by
 * location and numbered, and each region's number is also written to every member.
 */
package com.garnorio.licensescanner.util;

import com.garnorio.licensescanner.beans.pojo.BucketMatch;
import com.garnorio.licensescanner.beans.pojo.Region;
import com.garnorio.licensescanner.beans.pojo.Regionable;
import com.garnorio.licensescanner.beans.pojo.VSLBean;
import com.garnorio.licensescanner.beans.pojo.VSLFamilyBean;
import com.garnorio.licensescanner.comparator.RegionableLocationComparator;
import com.garnorio.licensescanner.comparator.RegionableSizeBiggestFirstComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public class LScanUtils {

	/**
	 * Returns null only when all three inputs are null or empty; otherwise it returns at least one
	 * region.
	 */
	public static List<Region> organizeIntoRegions(List<List<BucketMatch>> sortedFingerprintRegions, Set<VSLBean> foundVSLBeans, Set<VSLFamilyBean> foundVSLFamilyBeans) {
		
		if((sortedFingerprintRegions == null || sortedFingerprintRegions.isEmpty()) && (foundVSLBeans == null || foundVSLBeans.isEmpty()) && (foundVSLFamilyBeans == null || foundVSLFamilyBeans.isEmpty())) {
			return null;
		}
		
		List<Regionable> regionables = new ArrayList<Regionable>();
		
		if(sortedFingerprintRegions != null && !sortedFingerprintRegions.isEmpty()) {
			for(List<BucketMatch> bucketMatch : sortedFingerprintRegions) {
				// Each fingerprint region is represented only by its first BucketMatch, so an
				// empty inner list throws IndexOutOfBoundsException.
				regionables.add(bucketMatch.get(0));
			}
		}
		
		if(foundVSLBeans != null && !foundVSLBeans.isEmpty()) {
			for(VSLBean vslBean : foundVSLBeans) {
				regionables.add(vslBean);
			}
		}

		if(foundVSLFamilyBeans != null && !foundVSLFamilyBeans.isEmpty()) {
			for(VSLFamilyBean vslFamilyBean : foundVSLFamilyBeans) {
				regionables.add(vslFamilyBean);
			}
		}	
		
		Comparator<Regionable> sizeComparator= new RegionableSizeBiggestFirstComparator();
		// Sorting biggest first lets larger items seed regions that smaller items then join.
		Collections.sort(regionables, sizeComparator);
		
		List<Region> regions = new ArrayList<Region>();
		
		for(final Regionable regionable : regionables) {
			if(regions.isEmpty()) {
				Region region = new Region();
				region.add(regionable);
				regions.add(region);
				continue;
			}
			boolean needToAddNewRegion = true;
			for(Region existingRegion : regions) {
				// The first overlapping region in list order wins. An item that overlaps two
				// regions joins only the first, and regions are never merged afterwards.
				if(RegionUtils.overlapsByByteOffset(regionable, existingRegion)) {
					existingRegion.add(regionable);
					needToAddNewRegion = false;
					break;
				}
			}
			if(needToAddNewRegion) {
				Region region = new Region();
				region.add(regionable);
				regions.add(region);
			}
		}
		
		Comparator<Regionable> locationComparator= new RegionableLocationComparator();
		// Regions are sorted with a Comparator of Regionable, which is possible only because
		// Region is itself a Regionable.
		Collections.sort(regions, locationComparator);
		
		int regionIdx = 0;
		// Numbers run from 0 in location order. Each member gets the same number as its region, so
		// the two stay consistent.
		for(Region region : regions) {
			region.setRegion(regionIdx);
			for(Regionable regionable : region.getRegionables()) {
				regionable.setRegion(regionIdx);
			}
			regionIdx++;
		}
		
		return regions;
	}
}
