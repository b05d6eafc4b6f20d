/*
 * Checks feature names, either as one boolean or as per-feature results.
 */
package com.garnorio.core.security.registration.api;

public interface IFeatureChecker {
	boolean isFeatureValid(String... features);

	FeatureCheckResult checkFeatures(String... features);
}
