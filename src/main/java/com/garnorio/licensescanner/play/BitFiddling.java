/*
 * Prints 64-bit binary forms of longs before and after Long.rotateLeft to show that bits leaving
 * the top re-enter at the bottom.
 */
package com.garnorio.licensescanner.play;

public class BitFiddling {
 
	public static long testBit(long val, int bitToTest) {
		val = val >> bitToTest;
		val = val & 1;
		return val;
	}
    
    public static String toBinaryString( long val ) {
    	StringBuilder sb = new StringBuilder (64);
    	for (int bitToTest = 63; bitToTest >= 0; bitToTest--) {
    		sb.append(testBit(val, bitToTest) == 0 ? '0' : '1');
    	}
		return sb.toString();
	}

	public static void main(String[] args) {

		int rotl = 2;
		
    	long i = 1;
    	System.out.println (toBinaryString(i));
    	System.out.println (toBinaryString(Long.rotateLeft(i, rotl)));
    	
    	System.out.println();
    	
    	long j = Long.MIN_VALUE;
    	System.out.println (toBinaryString(j));
    	// Only bit 63 is set; rotating left by 2 moves it to bit 1, so the second line shows the
    	// value 2.
    	System.out.println (toBinaryString(Long.rotateLeft(j, rotl)));
    	
	}

}
