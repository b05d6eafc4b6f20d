package com.garnorio.core.security.impl;

import com.garnorio.core.security.SecurityDecisionVoter;
import com.garnorio.core.security.type.SecurityConfigAttribute;
import com.garnorio.core.security.type.SecurityLayer;
import com.google.common.base.Preconditions;

/**
 * {@link SecurityDecisionVoter} base implemenation.
 * 
 * 
 * @param <T> the type of object that the voter supports
 */
public abstract class BaseDecisionVoter<T> implements SecurityDecisionVoter<T> {
	private final SecurityLayer securityLayer;

	/**
	 * Constructor that accept the security layer as argument.
	 */
	public BaseDecisionVoter(SecurityLayer securityLayer) {
		// Rejecting null here keeps supports() from matching attributes whose layer is null.
		Preconditions.checkArgument(securityLayer != null,
				"Security layer must be initialized.");

		this.securityLayer = securityLayer;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.garnorio.core.security.SecurityDecisionVoter#getSecurityLayer()
	 */
	@Override
	public SecurityLayer getSecurityLayer() {
		return securityLayer;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.garnorio.core.security.SecurityDecisionVoter#supports(com.garnorio.core.security.type.SecurityConfigAttribute)
	 */
	@Override
	public boolean supports(SecurityConfigAttribute securityConfigAttribute) {
		// A null attribute is never supported, so no dereference happens for it.
		if (securityConfigAttribute != null) {
			final SecurityLayer securityConfigAttributeSecurityLayer = securityConfigAttribute
					.getSecurityLayer();
			// Identity comparison is used; a voter only claims attributes of its own layer, so a
			// USER_PERMISSION voter ignores FEATURE attributes.
			return (securityConfigAttributeSecurityLayer == getSecurityLayer());
		} else {
			return false;
		}
	}

}
