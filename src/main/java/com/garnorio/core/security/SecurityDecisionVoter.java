/*
 * Votes on access to an object of type T for one security layer, reporting whether it supports a
 * config attribute or object class and returning a decision for an authentication.
 */
package com.garnorio.core.security;

import com.garnorio.core.security.api.SecurityDecisionResult;
import com.garnorio.core.security.type.SecurityConfigAttribute;
import com.garnorio.core.security.type.SecurityLayer;

import java.util.Collection;

import org.springframework.security.core.Authentication;

public interface SecurityDecisionVoter<T> {
    SecurityLayer getSecurityLayer();

    boolean supports(final SecurityConfigAttribute configAttribute);

    boolean supports(final Class<?> objectClass);

    SecurityDecisionResult vote(final Authentication authentication, final T object, final Collection<SecurityConfigAttribute> securityConfigAttributes);
}
