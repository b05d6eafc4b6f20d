/*
 * Pairs a scanned-side index with a variant-side index. Equality and hashing are by value, so
 * pairs can act as map keys or set members.
 */
package com.garnorio.licensescanner.beans.pojo;

public class IdxPair {
	private int scannedIdx;
	private int variantIdx;
	
	public IdxPair() { }
	
	public IdxPair(int scannedIdx, int variantIdx) {
		this.scannedIdx = scannedIdx;
		this.variantIdx = variantIdx;
	}

	public int getScannedIdx() {
		return scannedIdx;
	}

	public void setScannedIdx(int scannedIdx) {
		this.scannedIdx = scannedIdx;
	}

	public int getVariantIdx() {
		return variantIdx;
	}

	public void setVariantIdx(int variantIdx) {
		this.variantIdx = variantIdx;
	}

	@Override
	public boolean equals(Object obj) {
		// Two pairs are equal only when both their scanned and variant indexes match.
		IdxPair other = (IdxPair)obj;
		return (scannedIdx == other.getScannedIdx() && variantIdx == other.getVariantIdx());
	}
	
	@Override
	public int hashCode() {
		// For example, (3, 7) hashes to 30007. Distinct pairs can share a hash, such as (0, 10000)
		// and (1, 0), and equals still tells them apart.
		return // kind of a cheat, but shouldn't be too bad for most cases
				// since the variant length is usually small.
				(scannedIdx * 10000) + variantIdx; 
	}

	@Override
	public String toString() {
		StringBuilder strBldr = new StringBuilder();
		strBldr.append("scannedIdx: ");
		strBldr.append(scannedIdx);
		strBldr.append(", variantIdx: ");
		strBldr.append(variantIdx);
		
		return strBldr.toString();
	}
}
