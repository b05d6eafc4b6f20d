/*
 * Collects per-feature check results keyed by feature name, so a second result with the same name
 * replaces the first. Results come in through the constructor or addFeatureResult; callers then
 * read a snapshot of the map or the names whose access was denied, and equality and hash code
 * depend on the map contents alone.
 */
package com.garnorio.core.security.registration.api;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Result of a feature check.
 */
public class FeatureCheckResult {
    /**
     * A concurrent map, so results may be added while another thread reads or iterates; keys are
     * never blank because FeatureResult rejects blank names.
     */
    private final Map<String, FeatureResult> featureResultMap = Maps.newConcurrentMap();

    public FeatureCheckResult() {
    }

    public FeatureCheckResult(FeatureResult... featureResults) {
        Preconditions.checkArgument(featureResults != null, "Feature results must be initialized.");

        for (FeatureResult featureResult : featureResults) {
            addFeatureResult(featureResult);
        }
    }

    public Map<String, FeatureResult> getFeatureResultMap() {
        // Returns an immutable copy, so results added later do not appear in a map already handed
        // out.
        return ImmutableMap.copyOf(featureResultMap);
    }

    public final FeatureResult addFeatureResult(FeatureResult featureResult) {
        Preconditions.checkArgument(featureResult != null, "Feature result must be initialized.");
        String featureName = featureResult.getFeatureName();
        // Returns the result previously stored under this name, or null when the name is new.
        return featureResultMap.put(featureName, featureResult);
    }

    /**
     * Builds a fresh list in the map's iteration order; with A granted and B denied it returns
     * just B, and an empty result gives an empty list.
     */
    public Iterable<String> getAccessDeniedFeatureNames() {
        List<String> accessDeniedFeatureNameList = Lists.newArrayList();

        Set<Map.Entry<String, FeatureResult>> entrySet = featureResultMap.entrySet();
        for (Map.Entry<String, FeatureResult> entry : entrySet) {
            FeatureResult featureResult = entry.getValue();

            if (!featureResult.isAccessGranted()) {
                String featureName = featureResult.getFeatureName();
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
    public boolean equals(Object otherObject) {
        if (this == otherObject) {
            return true;
        }

        if (null == otherObject || getClass() != otherObject.getClass()) {
            return false;
        }

        FeatureCheckResult otherFeatureCheckResult = (FeatureCheckResult) otherObject;

        return Objects.equals(featureResultMap, otherFeatureCheckResult.featureResultMap);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .omitNullValues()
                .add("Feature result map", featureResultMap)
                .toString();
    }
}
