/*
 * Collects per-feature results keyed by feature name and answers which features were denied.
 * Results enter through the varargs constructor or addFeatureResult. Readers get either an
 * immutable snapshot of the map or a fresh list of denied names.
 */
package com.garnorio.core.security.registration.api;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Represents a set of features and provides access to feature results to all
 * feature in the set.
 *
 */
public class FeatureCheckResult {
	/**
	 * A concurrent map accepts no null keys or values; FeatureResult's non-blank name keeps keys
	 * non-null.
	 */
	private final Map<String, FeatureResult> featureResultMap = Maps
			.newConcurrentMap();


    public FeatureCheckResult() {
        // Construct an empty object
    }

    public FeatureCheckResult(FeatureResult... featureResults) {
		// A null array throws IllegalArgumentException, and a null element throws in
		// addFeatureResult; a repeated name replaces the earlier result.
		Preconditions.checkArgument(featureResults != null, "Feature results must be initialized.");
		for (final FeatureResult featureResult : featureResults) {
			addFeatureResult(featureResult);
		}
	}

	public Map<String, FeatureResult> getFeatureResultMap() {
		// Copied, so later additions do not appear in a map already returned.
		return ImmutableMap.copyOf(featureResultMap);
	}

	/**
	 * Final, so a subclass cannot change what the constructor calls. Returns the result previously
	 * stored under the same name, or null if there was none.
	 */
	public final FeatureResult addFeatureResult(FeatureResult featureResult) {
		Preconditions.checkArgument(featureResult != null, "Feature result must be initialized.");
		final String featureName = featureResult.getFeatureName();
		return featureResultMap.put(featureName, featureResult);
	}

	public Iterable<String> getAccessDeniedFeatureNames() {
		// A new list each call, in the map's unspecified iteration order; an empty set gives an
		// empty list.
		final List<String> accessDeniedFeatureNameList = Lists.newArrayList();
		final Set<Map.Entry<String, FeatureResult>> entrySet = featureResultMap.entrySet();
		for (final Map.Entry<String, FeatureResult> entry : entrySet) {
			final FeatureResult featureResult = entry.getValue();
			if (!featureResult.isAccessGranted()) {
				final String featureName = featureResult.getFeatureName();
				accessDeniedFeatureNameList.add(featureName);
			}
		}
		return accessDeniedFeatureNameList;
	}

	@Override
	public int hashCode() {
		return Objects.hash(featureResultMap);
	}

	@Override
	public boolean equals(final Object otherObject) {
		if (this == otherObject) {
			return true;
		}
		if (null != otherObject && getClass() == otherObject.getClass()) {
			FeatureCheckResult otherFeatureCheckResult = (FeatureCheckResult)otherObject;
			return Objects.equals(featureResultMap, otherFeatureCheckResult.featureResultMap);
		}
		return false;
	}

	@Override
	public String toString() {
		return com.google.common.base.Objects.toStringHelper(this).omitNullValues().add("Feature result map", featureResultMap).toString();
	}

}
