/*
 * Declares the byte range, region number and type label that a region-bearing result such as
 * VSLBean exposes.
 */
package com.garnorio.licensescanner.beans.pojo;

public interface Regionable {

	public int getEndByte();
	public void setEndByte(int endByte);
	public int getStartByte();
	public void setStartByte(int startByte);
	public int getRegion();
	public void setRegion(int region);
	
	public String getTypeStr();
	
}
