package com.garnorio.core.security.registration.api;

/**
 * Constants representing feature names used throughout the product.
 *
 */
public final class Features {

	public static final String ISCAN = "ISCAN";
	public static final String CONNECT_AND_SHARE = "CONNECT_AND_SHARE";
	public static final String RISK_MANAGEMENT = "RISK_MANAGEMENT";

	private Features() {
		// Cannot be constructed.
	}

}
