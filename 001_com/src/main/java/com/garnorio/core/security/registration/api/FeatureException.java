/*
 * Registration exception that names the features that failed and optionally carries the full check
 * result; the three-argument constructor delegates with a null cause.
 */
package com.garnorio.core.security.registration.api;

import com.garnorio.core.message.MessageValue;
import com.google.common.base.Preconditions;

import org.apache.commons.lang3.StringUtils;

public class FeatureException extends RegistrationException {
    private static final long serialVersionUID = 1L;

    private final Iterable<String> featureNames;

    private final FeatureCheckResult featureCheckResult;

    public FeatureException(MessageValue messageValue, Iterable<String> featureNames, FeatureCheckResult featureCheckResult) {
        this(messageValue, null, featureNames, featureCheckResult);
    }

    public FeatureException(MessageValue messageValue, Throwable cause, Iterable<String> featureNames, FeatureCheckResult featureCheckResult) {
        super(messageValue, cause);

        // Each name is checked up front, so a null iterable or any blank name throws
        // IllegalArgumentException before the fields are set; the iterable is then kept as given.
        Preconditions.checkArgument(featureNames != null, "Feature names must be initialized.");
        for (String featureName : featureNames) {
            Preconditions.checkArgument(StringUtils.isNotBlank(featureName), "Feature name must not be blank.");
        }

        this.featureNames = featureNames;
        // The check result is not validated and may be null.
        this.featureCheckResult = featureCheckResult;
    }

    public Iterable<String> getFeatureNames() {
        return featureNames;
    }

    public FeatureCheckResult getFeatureCheckResult() {
        return featureCheckResult;
    }
}
