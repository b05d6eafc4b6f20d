/*
 * Immutable value for one feature: its name, whether access was granted, and an optional
 * expiration date. FeatureCheckResult keys these by name and lists the denied ones, and its
 * equality relies on equals and hashCode here, which cover all three fields.
 */
package com.garnorio.core.security.registration.api;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

/**
 * Result of checking a single feature.
 */
public class FeatureResult {
    private final String featureName;

    private final boolean isAccessGranted;

    /**
     * May be empty but is never null.
     */
    private final Optional<DateTime> expirationDate;

    public FeatureResult(String featureName, boolean isAccessGranted, Optional<DateTime> expirationDate) {
        Preconditions.checkArgument(StringUtils.isNotBlank(featureName), "Feature name must not be blank.");
        // Callers pass Optional.empty() rather than null when there is no date; a blank name or a
        // null Optional throws IllegalArgumentException.
        Preconditions.checkArgument(expirationDate != null, "Expiration date must be initialized.");

        this.featureName = featureName;
        this.isAccessGranted = isAccessGranted;
        this.expirationDate = expirationDate;
    }

    public String getFeatureName() {
        return featureName;
    }

    public boolean isAccessGranted() {
        return isAccessGranted;
    }

    public Optional<DateTime> getExpirationDate() {
        return expirationDate;
    }

    @Override
    public int hashCode() {
        return Objects.hash(featureName, isAccessGranted, expirationDate);
    }

    @Override
    public boolean equals(Object otherObject) {
        if (this == otherObject) {
            return true;
        }

        if (null == otherObject || getClass() != otherObject.getClass()) {
            return false;
        }

        FeatureResult otherFeatureResult = (FeatureResult) otherObject;

        // Equal only when name, access flag and expiration Optional all match, so the same granted
        // feature with and without a date compares unequal.
        return Objects.equals(featureName, otherFeatureResult.getFeatureName()) &&
                Objects.equals(isAccessGranted, otherFeatureResult.isAccessGranted()) &&
                Objects.equals(expirationDate, otherFeatureResult.getExpirationDate());
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .omitNullValues()
                .add("Feature name", featureName)
                .add("Is access granted?", isAccessGranted)
                .add("Expiration date", expirationDate)
                .toString();
    }
}
