/*
 * A Regionable that groups other Regionables and tracks the byte span covering them: each add
 * lowers startByte and raises endByte as needed to include the added item. Because Region is
 * itself a Regionable, regions can be added to other regions and nest.
 */
package com.garnorio.licensescanner.beans.pojo;

import java.util.ArrayList;
import java.util.List;

public class Region implements Regionable {

	private String typeStr = null;

	private int region = 0;

	private List<Regionable> regionables = null;

	/**
	 * Starts at Integer.MAX_VALUE so the first add always lowers it; an empty region reports
	 * MAX_VALUE as its start and 0 as its end.
	 */
	private int startByte = Integer.MAX_VALUE;

	private int endByte = 0;

	public Region() {
		regionables = new ArrayList<Regionable>();
	}

	public void add(Regionable regionable) {
		regionables.add(regionable);
		// For example, adding spans 10-20 and then 5-15 gives start 5 and end 20. Only add updates
		// the span; setRegionables and the start and end setters replace values without
		// recomputing it.
		if (regionable.getStartByte() <= startByte) {
			startByte = regionable.getStartByte();
		}
		if (regionable.getEndByte() >= endByte) {
			endByte = regionable.getEndByte();
		}
	}

	public String getTypeStr() {
		return typeStr;
	}

	public void setTypeStr(String typeStr) {
		this.typeStr = typeStr;
	}

	public int getRegion() {
		return region;
	}

	public void setRegion(int region) {
		this.region = region;
	}

	public List<Regionable> getRegionables() {
		return regionables;
	}

	public void setRegionables(List<Regionable> regionables) {
		this.regionables = regionables;
	}

	public int getStartByte() {
		return startByte;
	}

	public void setStartByte(int startByte) {
		this.startByte = startByte;
	}

	public int getEndByte() {
		return endByte;
	}

	public void setEndByte(int endByte) {
		this.endByte = endByte;
	}

	public String toString() {
		StringBuilder strBldr = new StringBuilder("Region Num: ");
		strBldr.append(region);
		strBldr.append("\nNum regionables: ");
		strBldr.append(regionables.size());
		strBldr.append("\nType Str: ");
		strBldr.append(typeStr);
		strBldr.append("\nStart byte: ");
		strBldr.append(startByte);
		strBldr.append("\nEnd byte: ");
		strBldr.append(endByte);
		strBldr.append("\n");

		return strBldr.toString();
	}
}
