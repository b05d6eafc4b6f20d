package com.garnorio.core.security.impl;

import com.garnorio.core.security.api.SecurityDecision;
import com.garnorio.core.security.api.SecurityDecisionResult;
import com.garnorio.core.security.type.SecurityConfigAttribute;
import com.garnorio.core.security.type.SecurityLayer;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;

/**
 * Votes on role attributes in the USER_PERMISSION layer by matching them against the user's
 * granted authorities.
 */
public class SecurityRoleVoter extends BaseDecisionVoter<Object> {

    /**
     * Only attribute values that start with this prefix are voted on.
     */
    @VisibleForTesting
    public static final String DEFAULT_ROLE_PREFIX = "ROLE_";

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final String rolePrefix;

    // Default constructor
    public SecurityRoleVoter() {
        // Uses the standard "ROLE_" prefix.
        this(DEFAULT_ROLE_PREFIX);
    }

    public SecurityRoleVoter(final String rolePrefix) {
        super(SecurityLayer.USER_PERMISSION);
        // An empty prefix is allowed and makes every non-null attribute in the layer supported.
        Preconditions.checkArgument(rolePrefix != null, "Role prefix must be initialized.");
        this.rolePrefix = rolePrefix;
    }

    public String getRolePrefix() {
        return rolePrefix;
    }

    @Override
    public boolean supports(final SecurityConfigAttribute securityConfigAttribute) {
        if (securityConfigAttribute != null) {
            final SecurityLayer securityLayer = securityConfigAttribute.getSecurityLayer();
            final String attribute = securityConfigAttribute.getAttribute();

            // The layer must match as well. An attribute with the right prefix in another layer is
            // not supported.
            return (securityLayer == getSecurityLayer()) &&
                    (attribute != null) && attribute.startsWith(getRolePrefix());
        } else {
            return false;
        }
    }

    @Override
    public boolean supports(final Class<?> targetClass) {
        // Return true here because the method #vote will ultimately
        // iterate over the security config attributes and perform support
        // checking on each of them
        return true;
    }

    /**
     * Grants on the first exact match. Denies if at least one supported attribute found no match.
     * Abstains if no attribute was supported or the collection is null.
     */
    @Override
    public SecurityDecisionResult vote(final Authentication authentication,
            final Object target,
            final Collection<SecurityConfigAttribute> securityConfigAttributeCollection) {
        // A null authentication throws IllegalArgumentException instead of producing a vote.
        Preconditions.checkArgument(authentication != null, "Authentication must be initialized.");

        // Changes to ACCESS_DENIED once any attribute is supported, and never changes back within
        // the loop.
        SecurityDecision securityDecision = SecurityDecision.ACCESS_ABSTAIN;

        // First, extract the granted authorities from the authentication object
        final Collection<? extends GrantedAuthority> grantedAuthoritiesCollection = authentication
                .getAuthorities();

        // Guard against a null collection
        if (securityConfigAttributeCollection != null) {
            // Iterate over the collection of security config attributes
            for (final SecurityConfigAttribute securityConfigAttribute : securityConfigAttributeCollection) {
                // Process the security config attribute if it is supported
                if (supports(securityConfigAttribute)) {
                    // Default decision to DENIED
                    securityDecision = SecurityDecision.ACCESS_DENIED;

                    // Compare each of the granted authorities with the authorized roles
                    for (final GrantedAuthority grantedAuthority : grantedAuthoritiesCollection) {

                        // The comparison is exact and case-sensitive, and the prefix is not
                        // stripped. For example, "ROLE_ADMIN" matches only the authority
                        // "ROLE_ADMIN".
                        final String attribute = securityConfigAttribute.getAttribute();
                        final String authority = grantedAuthority.getAuthority();
                        final boolean isAuthorityGranted = attribute.equals(authority);
                        logger.debug(
                                "Comparing user roles for access [Attribute: {} | Authority: {} | Authority granted?: {}],",
                                attribute, authority, isAuthorityGranted);

                        // If the role is in the collection of authorized roles, allow access
                        if (isAuthorityGranted) {
                            // One matching role among several attributes is enough to grant.
                            return new SecurityDecisionResult(SecurityDecision.ACCESS_GRANTED);
                        }
                    }
                } else {
                    logger.debug("Security config attribute is not supported: {}", securityConfigAttribute);
                }
            }
        }

        // Return a security decision result
        return new SecurityDecisionResult(securityDecision);
    }
}
