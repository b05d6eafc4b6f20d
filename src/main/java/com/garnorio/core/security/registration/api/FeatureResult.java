/*
 * Holds whether access to one named feature is granted, with an optional expiration date, and
 * compares instances by all three fields.
 */
package com.garnorio.core.security.registration.api;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.Date;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class FeatureResult {
	private final String featureName;
	private final boolean isAccessGranted;
	/**
	 * Never null, possibly absent.
	 */
	private final Optional<Date> expirationDate;

	public FeatureResult(final String featureName, final boolean isAccessGranted,
			Optional<Date> expirationDate) {
		// A blank name throws IllegalArgumentException; to pass no date, use Optional.absent()
		// rather than null.
		Preconditions.checkArgument(StringUtils.isNotBlank(featureName),
				"Feature name must not be blank.");
		Preconditions.checkArgument(expirationDate != null,
				"Expiration date must be initialized.");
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

	public Optional<Date> getExpirationDate() {
		return expirationDate;
	}

	/**
	 * Hashes the same three fields that equals compares, keeping the two consistent.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(featureName, isAccessGranted, expirationDate);
	}

	@Override
	public boolean equals(final Object otherObject) {
		if (this == otherObject) {
			return true;
		}
		// The exact class check means an instance of a subclass never equals a FeatureResult, even
		// with the same fields.
		if (null != otherObject && getClass() == otherObject.getClass()) {
			FeatureResult otherFeatureResult = (FeatureResult)otherObject;
			return Objects.equals(featureName, otherFeatureResult.getFeatureName()) && Objects.equals(isAccessGranted, otherFeatureResult.isAccessGranted())
					&& Objects.equals(expirationDate, otherFeatureResult.getExpirationDate());
		}
		return false;
	}

	@Override
	public String toString() {
		return com.google.common.base.Objects.toStringHelper(this).omitNullValues()
				.add("Feature name", featureName)
				.add("Is access granted?", isAccessGranted)
				.add("Expiration date", expirationDate).toString();
	}

}
