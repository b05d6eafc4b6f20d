/*
 * Unchecked exception with the standard message and cause constructors plus the suppression and
 * stack-trace variant; as a RuntimeException it needs no throws clause.
 */
package com.garnorio.licensescanner.exception;

public class DldException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public DldException() {
		super();
	}

	public DldException(String message) {
		super(message);
	}

	public DldException(Throwable cause) {
		super(cause);
	}

	public DldException(String message, Throwable cause) {
		super(message, cause);
	}

	public DldException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
}
