/*
 * Prints the JVM's max, allocated and free heap in megabytes twice, once dividing by 1024*1024 and
 * once shifting right by 20.
 */
package com.garnorio.licensescanner.play;

public class TestDivision {

	public static void main(String[] args) {

		// print meminfo
		System.out.print("MEMORY --- " + "TOTAL: "
				+ Runtime.getRuntime().maxMemory() / (1024 * 1024));
		System.out.print(" MB   " + "ALLOC: "
				+ Runtime.getRuntime().totalMemory() / (1024 * 1024) + " MB ");
		System.out.println(" MB   " + "FREE: "
				+ Runtime.getRuntime().freeMemory() / (1024 * 1024) + " MB ");

		// Shifting a non-negative long right by 20 equals dividing by 2^20, so 268435456 bytes
		// gives 256 either way.
		System.out.print("MEMORY --- " + "TOTAL: "
				+ (Runtime.getRuntime().maxMemory() >> 20));
		System.out.print(" MB   " + "ALLOC: "
				+ (Runtime.getRuntime().totalMemory() >> 20) + " MB ");
		System.out.println(" MB   " + "FREE: "
				+ (Runtime.getRuntime().freeMemory() >> 20) + " MB ");

	}

}
