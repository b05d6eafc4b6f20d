/*
 * Checked exception for State keys outside the ranges 0-9 and a-z.
 */
package com.garnorio.licensescanner.ahocorasick;

public class BadKeyException extends Exception {

	private static final long serialVersionUID = 1L;

	public BadKeyException(String errorMessage) {
		super(errorMessage);
	}
	
}
