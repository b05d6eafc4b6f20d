package com.garnorio.core.security.impl;

import com.garnorio.core.security.api.SecurityDecision;
import com.garnorio.core.security.api.SecurityDecisionResult;
import com.garnorio.core.security.registration.api.IFeatureChecker;
import com.garnorio.core.security.registration.api.RegistrationException;
import com.garnorio.core.security.type.SecurityConfigAttribute;
import com.garnorio.core.security.type.SecurityLayer;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;

/**
 * Voter implementation for checking authorization for a list of secured features.
 */
public class SecuredFeatureVoter extends BaseDecisionVoter<Object> {
    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final IFeatureChecker featureChecker;

    /**
     * The checker does all feature validation. This voter only collects feature names and maps the
     * checker's outcome to a decision.
     */
    public SecuredFeatureVoter(final IFeatureChecker featureChecker) {
        super(SecurityLayer.FEATURE);
        this.featureChecker = featureChecker;
    }

    @Override
    public boolean supports(final Class<?> targetClass) {
        // Return true here because the method #vote will ultimately
        // iterate over the security config attributes and perform support
        // checking on each of them
        return true;
    }

    /**
     * Abstains when the collection is null or has no supported attributes. Grants only when the
     * checker accepts every collected name in one call. Denies when the checker throws
     * RegistrationException.
     */
    @Override
    public SecurityDecisionResult vote(final Authentication authentication,
            final Object target,
            final Collection<SecurityConfigAttribute> securityConfigAttributeCollection) {
        // Stays ACCESS_ABSTAIN unless at least one feature name reaches the checker and it returns
        // normally.
        SecurityDecision securityDecision = SecurityDecision.ACCESS_ABSTAIN;

        // Guard against a null collection
        if (securityConfigAttributeCollection != null) {
            // Convert the set of security config attributes into an array of
            // feature names
            final String[] arrayOfFeatureNames = convert(securityConfigAttributeCollection);

            // Process the collection of features
            if (arrayOfFeatureNames.length > 0) {
                try {
                    // All names are checked together, so one unregistered feature fails the whole
                    // set. For example, ["a", "b"] with "b" unregistered is a denial even though
                    // "a" passes.
                    featureChecker.checkFeatures(arrayOfFeatureNames);
                    // Reached only if checkFeatures returned without throwing.
                    securityDecision = SecurityDecision.ACCESS_GRANTED;
                } catch (final RegistrationException e) {
                    // The guard avoids building the array string when debug logging is off.
                    if (logger.isDebugEnabled()) {
                        final String featureNameString = ArrayUtils
                                .toString(arrayOfFeatureNames);
                        logger.debug("Feature check failed: {}",
                                featureNameString, e);
                    }

                    // The RegistrationException goes back inside the result. The decision manager
                    // can then rethrow it as the denial cause instead of a generic
                    // AccessDeniedException.
                    return new SecurityDecisionResult(SecurityDecision.ACCESS_DENIED, Optional.<RuntimeException> of(e));
                }
            }
        }

        // An abstain result carries no exception.
        return new SecurityDecisionResult(securityDecision);
    }

    /**
     * Keeps only attributes this voter supports and keeps their original order. Duplicates are
     * kept, and a null attribute value is passed on as a null name.
     */
    private String[] convert(
            final Collection<SecurityConfigAttribute> securityConfigAttributeCollection) {
        final List<String> featureNameList = Lists.newArrayList();

        // Iterate over the collection of security config attributes
        for (final SecurityConfigAttribute securityConfigAttribute : securityConfigAttributeCollection) {
            // Process the security config attribute if it is supported
            if (supports(securityConfigAttribute)) {
                // Retrieve the feature name from the security config attribute
                final String featureName = securityConfigAttribute
                        .getAttribute();

                // Add the feature name to the list
                featureNameList.add(featureName);
            }
        }

        // Create an array of feature names from the list of feature names
        final int numberOfFeatureNames = featureNameList.size();
        // Sizing the array to the list length lets toArray fill it directly. An empty list gives a
        // zero-length array, which vote treats as abstain.
        final String[] arrayOfFeatureNames = featureNameList
                .toArray(new String[numberOfFeatureNames]);

        return arrayOfFeatureNames;
    }

}
