/*
 * Checked exception carrying an optional message and cause; because it extends Exception, a method
 * that throws it must declare it, and callers must catch or pass it on.
 */
package com.garnorio.licensescanner.exception;

public class MatchedFPPairListsTooShort extends Exception {
	private static final long serialVersionUID = 1L;

	public MatchedFPPairListsTooShort() {
		super();
	}

	public MatchedFPPairListsTooShort(String message) {
		super(message);
	}

	public MatchedFPPairListsTooShort(Throwable cause) {
		super(cause);
	}

	public MatchedFPPairListsTooShort(String message, Throwable cause) {
		super(message, cause);
	}
}
