/*
 * Signals that one or more named features failed a check, optionally carrying the
 * FeatureCheckResult behind it and a cause.
 */
package com.garnorio.core.security.registration.api;

import com.garnorio.core.message.MessageValue;
import com.google.common.base.Preconditions;

import org.apache.commons.lang3.StringUtils;

public class FeatureException extends RegistrationException {
    private final Iterable<String> featureNames;
    private final FeatureCheckResult featureCheckResult;

    public FeatureException(MessageValue messageValue, Iterable<String> featureNames, FeatureCheckResult featureCheckResult) {
        // Same as the four-argument form with a null cause.
        this(messageValue, null, featureNames, featureCheckResult);
    }

    public FeatureException(MessageValue messageValue, Throwable cause, Iterable<String> featureNames, FeatureCheckResult featureCheckResult) {
        super(messageValue, cause);

        // The names are iterated once to reject null or blank entries with
        // IllegalArgumentException, then stored as the same Iterable; the check result is not
        // validated and may be null.
        Preconditions.checkArgument(featureNames != null, "Feature names must be initialized.");
        for (final String featureName : featureNames) {
            Preconditions.checkArgument(StringUtils.isNotBlank(featureName), "Feature name must not be blank.");
        }

        this.featureNames = featureNames;
        this.featureCheckResult = featureCheckResult;
    }

    public Iterable<String> getFeatureNames() {
        return featureNames;
    }

    public FeatureCheckResult getFeatureCheckResult() {
        return featureCheckResult;
    }

}
