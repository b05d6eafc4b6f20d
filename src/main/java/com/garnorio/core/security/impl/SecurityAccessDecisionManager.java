package com.garnorio.core.security.impl;

import com.garnorio.core.security.SecurityDecisionVoter;
import com.garnorio.core.security.api.SecurityDecision;
import com.garnorio.core.security.api.SecurityDecisionResult;
import com.garnorio.core.security.type.SecurityConfigAttribute;
import com.garnorio.core.security.type.SecurityLayer;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.MessageSource;
import org.springframework.context.MessageSourceAware;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.security.access.AccessDecisionManager;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.authentication.InsufficientAuthenticationException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.SpringSecurityMessageSource;

/**
 * Implementation of an access decision manager. This particular implementation allows access if
 * <i>all</i> security layer voter lists indicate that access is granted. For example: If all
 * security layer voter lists indicate that 1) SecurityDecision.ACCESS_GRANTED is returned OR 2) an
 * absent decision is returned, then access is granted; Else, access is denied.
 */

public class SecurityAccessDecisionManager implements AccessDecisionManager, InitializingBean, MessageSourceAware {

    /**
     * Layers are evaluated in enum declaration order. A denial in an earlier layer throws before
     * any later layer is consulted.
     */
    private static final SecurityLayer[] SECURITY_LAYERS = SecurityLayer.values();

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Voters are grouped by their own getSecurityLayer(). A layer with no voters has no key, and
     * decideSecurityLayer reads a missing key as an absent decision.
     */
    private final Map<SecurityLayer, List<SecurityDecisionVoter<Object>>> securityDecisionVoterListMap;

    private MessageSourceAccessor messageSourceAccessor;

    private boolean allowIfAnyAbstainDecisions;

    /**
     * A null list is rejected here. An empty list passes this check but fails in
     * afterPropertiesSet, because the map stays empty.
     */
    public SecurityAccessDecisionManager(final List<SecurityDecisionVoter<Object>> securityDecisionVoterList) {

        Preconditions.checkArgument(securityDecisionVoterList != null,
                "Security decision voter list must be initialized.");

        // A concurrent map lets decide and supports read the map from several request threads.
        securityDecisionVoterListMap = Maps.newConcurrentMap();
        // This is the default message source until setMessageSource replaces it.
        messageSourceAccessor = SpringSecurityMessageSource.getAccessor();
        // By default, any layer that abstains leads to denial.
        allowIfAnyAbstainDecisions = false;

        // Split the list into smaller lists
        for (final SecurityDecisionVoter<Object> securityDecisionVoter : securityDecisionVoterList) {
            // Voters keep their order from the input list within each layer, and that order is the
            // voting order.
            final SecurityLayer securityLayer = securityDecisionVoter.getSecurityLayer();
            List<SecurityDecisionVoter<Object>> securityLevelSecurityDecisionVoterList = securityDecisionVoterListMap
                    .get(securityLayer);

            // Create the list if empty
            if (null == securityLevelSecurityDecisionVoterList) {
                // This is the first voter seen for this layer.
                securityLevelSecurityDecisionVoterList = Lists.newArrayList();
            }

            // Add the voter to the list
            securityLevelSecurityDecisionVoterList.add(securityDecisionVoter);

            // Replace the security level voter list in the map
            securityDecisionVoterListMap.put(securityLayer, securityLevelSecurityDecisionVoterList);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see org.springframework.security.access.AccessDecisionManager#decide(org.springframework.security
     * .core.Authentication, java.lang.Object,
     * java.util.Collection)
     */
    @Override
    public void decide(final Authentication authentication,
            final Object object,
            final Collection<ConfigAttribute> configAttributeCollection)
            throws AccessDeniedException, InsufficientAuthenticationException {

        // Every layer must be counted as granted for the call to return normally. For example, if
        // one layer returns ACCESS_ABSTAIN, the count ends one below SECURITY_LAYERS.length and
        // access is denied unless allowIfAnyAbstainDecisions is true.
        long grantedCount = 0;

        // Iterate over each security layer
        for (final SecurityLayer securityLayer : SECURITY_LAYERS) {
            // Convert from config attribute to secured object
            final Collection<SecurityConfigAttribute> securityConfigAttributeCollection =
                    convert(securityLayer, configAttributeCollection);

            // Retrieve the security decision
            final Optional<SecurityDecision> optionalSecurityDecision =
                    decideSecurityLayer(securityLayer, authentication, object, securityConfigAttributeCollection);

            // Process the optional security decision
            if (optionalSecurityDecision.isPresent()) {
                final SecurityDecision securityDecision = optionalSecurityDecision.get();

                // Log the decision
                logger.debug("Security layer, '{}', returned decision: {}", securityLayer, securityDecision);

                // Bypass this decision if an abstain vote is returned
                if (SecurityDecision.ACCESS_GRANTED == securityDecision) {
                    // ACCESS_ABSTAIN is not counted. ACCESS_DENIED never arrives here because
                    // decideSecurityLayer throws first.
                    grantedCount++;
                }
            } else {
                logger.debug("Security layer, '{}', returned an absent decision.", securityLayer);
                // Nothing was checked for this security layer, so it counts as granted.
                grantedCount++;
            }
        }

        // Trigger proper error
        if (grantedCount != SECURITY_LAYERS.length) {
            // Returning normally means access is granted. Throwing means access is denied.
            checkAllowIfAnyAbstainDecisions();
        }
    }

    /**
     * Decide the security layer
     *
     * @param securityLayer
     * @param authentication
     * @param object
     * @param securityConfigAttributeCollection
     * @return security decision if applicable
     */
    private Optional<SecurityDecision> decideSecurityLayer(final SecurityLayer securityLayer,
            final Authentication authentication,
            final Object object,
            final Collection<SecurityConfigAttribute> securityConfigAttributeCollection) {

        // If user is automatically granted access, the grant it here. Any additional checks
        // are unnecessary for this layer.
        if (isAccessAutomaticallyGranted(securityLayer, authentication)) {
            // The grant skips both the voters and the attribute check for this layer only. Other
            // layers are still evaluated.
            return Optional.of(SecurityDecision.ACCESS_GRANTED);
        }

        // The map is keyed by layer, so this list holds only the voters for this layer.
        final List<SecurityDecisionVoter<Object>> securityDecisionVoterList = securityDecisionVoterListMap
                .get(securityLayer);

        // Counts denials across all voters of this layer. Any nonzero count makes
        // validateSecurityLayerResults throw.
        long accessDeniedCount = 0;

        // Holds the exception from the first denying voter, not the last.
        Optional<RuntimeException> customAccessDeniedException = Optional.absent();

        // Return an absent decision if there are no voters for the layer or if the collection is empty
        if (securityDecisionVoterList == null || securityConfigAttributeCollection.isEmpty()) {
            // Having no voters or no attributes means nothing was checked, and decide counts that
            // as granted rather than abstained.
            return Optional.absent();
        }

        for (final SecurityDecisionVoter<Object> securityDecisionVoter : securityDecisionVoterList) {
            // Process the decision voter
            final SecurityDecisionResult securityDecisionResult = securityDecisionVoter.vote(authentication,
                    object,
                    securityConfigAttributeCollection);

            final SecurityDecision securityDecision = securityDecisionResult.getSecurityDecision();
            // ACCESS_ABSTAIN and any other value fall to default and do not affect the count.
            switch (securityDecision) {
                // One granting voter overrides any earlier denials in the same layer, because the
                // denials are only acted on after the loop.
                case ACCESS_GRANTED:
                    // Perform short-circuit evaluation and break as soon
                    // as one yields any positive decision
                    return Optional.of(SecurityDecision.ACCESS_GRANTED);
                case ACCESS_DENIED:
                    accessDeniedCount++;

                    // Retain the exception from the first decision result
                    // that indicates ACCESS_DENIED
                    if (!customAccessDeniedException.isPresent()) {
                        // A denying voter may return an absent exception. In that case a later
                        // denier's exception can still be kept.
                        customAccessDeniedException = securityDecisionResult.getCustomAccessDeniedException();
                    }

                    if (logger.isDebugEnabled()) {
                        final String securityDecisionVoterClassName = securityDecisionVoter.getClass()
                                .getName();
                        logger.debug(
                                "Security decision voter, '{}', for security layer, '{}', returned decision result: {}",
                                securityDecisionVoterClassName,
                                securityLayer, securityDecisionResult);
                    }

                    continue;
                default:
                    continue;
            }
        }

        // If so much as one voter in the list indicates that the object is to be rejected,
        // then reject the request
        validateSecurityLayerResults(customAccessDeniedException, accessDeniedCount);

        // If it passed to this point, access has been neither denied nor granted
        return Optional.of(SecurityDecision.ACCESS_ABSTAIN);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * org.springframework.context.MessageSourceAware#setMessageSource(org.springframework.context.
     * MessageSource)
     */
    @Override
    public void setMessageSource(final MessageSource messageSource) {
        // Replaces the default Spring Security message accessor. This changes where the
        // access-denied message text is resolved from.
        messageSourceAccessor = new MessageSourceAccessor(messageSource);
    }

    /*
     * (non-Javadoc)
     *
     * @see org.springframework.beans.factory.InitializingBean#afterPropertiesSet()
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        // Fails start-up when no voters were given, because every layer would then be absent and
        // always granted.
        Preconditions.checkArgument(securityDecisionVoterListMap != null,
                "Security decision voter list map must be initialized.");
        Preconditions.checkArgument(!securityDecisionVoterListMap.isEmpty(),
                "Security decision voter list map must not be empty.");
        Preconditions.checkArgument(messageSourceAccessor != null,
                "Message source accessor must be initialized.");
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * org.springframework.security.access.AccessDecisionManager#supports(org.springframework.security
     * .access.ConfigAttribute)
     */
    @Override
    public boolean supports(final ConfigAttribute attribute) {
        // Attributes that are not SecurityConfigAttribute are never supported.
        final Optional<SecurityConfigAttribute> optionalSecurityConfigAttribute = convert(attribute);

        if (optionalSecurityConfigAttribute.isPresent()) {
            final SecurityConfigAttribute securityConfigAttribute = optionalSecurityConfigAttribute.get();
            final SecurityLayer securityLayer = securityConfigAttribute.getSecurityLayer();
            // The attribute's own layer picks which voters are asked.
            final List<SecurityDecisionVoter<Object>> securityDecisionVoterList = securityDecisionVoterListMap
                    .get(securityLayer);

            if (securityDecisionVoterList != null) {
                for (final SecurityDecisionVoter<Object> securityDecisionVoter : securityDecisionVoterList) {
                    if (securityDecisionVoter.supports(securityConfigAttribute)) {
                        // One supporting voter in the attribute's layer is enough.
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * org.springframework.security.access.AccessDecisionManager#supports(java.lang.Class)
     */
    @Override
    public boolean supports(final Class<?> targetClass) {
        // Iterate through each security layer
        final Set<Map.Entry<SecurityLayer, List<SecurityDecisionVoter<Object>>>> entrySet =
                securityDecisionVoterListMap.entrySet();

        // Returns true when the map has no entries, because nothing is left to decline.
        for (final Map.Entry<SecurityLayer, List<SecurityDecisionVoter<Object>>> entry : entrySet) {
            // Iterate through the decision voters in the security layer
            final List<SecurityDecisionVoter<Object>> securityDecisionVoterList = entry.getValue();

            for (final SecurityDecisionVoter<Object> securityDecisionVoter : securityDecisionVoterList) {
                // If any of the decision voters do not support the class, then
                // decline support entirely. Fail fast.
                if (!securityDecisionVoter.supports(targetClass)) {
                    // A single voter in any layer can decline the whole class.
                    return false;
                }
            }
        }

        // If the execution path made it this far, then the class is supported
        return true;
    }

    public boolean isAllowIfAnyAbstainDecisions() {
        return allowIfAnyAbstainDecisions;
    }

    public void setAllowIfAnyAbstainDecisions(final boolean allowIfAnyAbstainDecisions) {
        this.allowIfAnyAbstainDecisions = allowIfAnyAbstainDecisions;
    }

    public Map<SecurityLayer, List<SecurityDecisionVoter<Object>>> getSecurityDecisionVoterListMap() {
        // Callers get a snapshot that cannot be modified, so they cannot change the voter lists
        // through this map.
        return ImmutableMap.copyOf(securityDecisionVoterListMap);
    }

    /**
     * Validate that the results are good
     *
     * @param customAccessDeniedException
     * @param accessDeniedCount
     */
    private void validateSecurityLayerResults(final Optional<RuntimeException> customAccessDeniedException,
            final long accessDeniedCount) {
        // A zero count means this layer only abstained.
        if (accessDeniedCount > 0) {
            if (customAccessDeniedException.isPresent()) {
                // The voter's own exception is thrown as-is. Its type may not be
                // AccessDeniedException.
                throw customAccessDeniedException.get();
            } else {
                // The message is resolved with the key "core.security.access.denied" and falls
                // back to "Access is denied".
                throw new AccessDeniedException(messageSourceAccessor.getMessage(
                        "core.security.access.denied",
                        "Access is denied"));
            }
        }
    }

    /**
     * Called only when some layer neither granted nor was absent.
     */
    private void checkAllowIfAnyAbstainDecisions() {
        if (!isAllowIfAnyAbstainDecisions()) {
            throw new AccessDeniedException(messageSourceAccessor.getMessage(
                    "core.security.access.denied",
                    "Access is denied"));
        }
    }

    /**
     * Collect the security config attributes that belong to the given security layer
     *
     * @param securityLayer
     * @param configAttributeList
     * @return collection of security config attributes for the layer
     */
    private Collection<SecurityConfigAttribute> convert(final SecurityLayer securityLayer,
            final Collection<ConfigAttribute> configAttributeList) {
        // A Set drops equal attributes, and the voters receive them in no fixed order.
        final Set<SecurityConfigAttribute> securityConfigAttributeList = Sets.newHashSet();

        // Null check
        if (configAttributeList != null) {
            for (final ConfigAttribute configAttribute : configAttributeList) {
                // Convert the config attribute into a security config attribute
                final Optional<SecurityConfigAttribute> optionalSecurityConfigAttribute = convert(configAttribute);

                // Plug in the security config attribute if it exists
                if (optionalSecurityConfigAttribute.isPresent()) {
                    final SecurityConfigAttribute securityConfigAttribute = optionalSecurityConfigAttribute.get();

                    // Attributes for other layers are left for those layers' own passes.
                    if (securityLayer == securityConfigAttribute.getSecurityLayer()) {
                        securityConfigAttributeList.add(securityConfigAttribute);
                    }
                }
            }
        }

        return securityConfigAttributeList;
    }

    /**
     * Returns absent for null or foreign attribute types, because instanceof is false for null.
     */
    private Optional<SecurityConfigAttribute> convert(final ConfigAttribute configAttribute) {
        SecurityConfigAttribute securityConfigAttribute = null;
        // Cast the config attribute to a security config attribute if possible
        if (configAttribute instanceof SecurityConfigAttribute) {
            securityConfigAttribute = (SecurityConfigAttribute) configAttribute;
        }
        return Optional.fromNullable(securityConfigAttribute);
    }

    /**
     * Return true for a specific security layer if an administrator has automatically granted access to all object referenced via annotations by
     * that layer.
     *
     * @param securityLayer
     * @param authentication
     * @return true if user is granted access
     */
    private boolean isAccessAutomaticallyGranted(final SecurityLayer securityLayer, final Authentication authentication) {
        // Without an impersonating token, a layer is never granted automatically.
        boolean isAccessAutomaticallyGranted = false;
        // Only impersonating authentications can be automatically granted access
        if (authentication instanceof ImpersonatingUserNamePasswordAuthenticationToken) {
            final ImpersonatingUserNamePasswordAuthenticationToken impersonatingAuthentication = (ImpersonatingUserNamePasswordAuthenticationToken) authentication;
            // The token decides separately for each layer.
            isAccessAutomaticallyGranted = impersonatingAuthentication.isAccessAutomaticallyGranted(securityLayer);
        }
        return isAccessAutomaticallyGranted;
    }

}
