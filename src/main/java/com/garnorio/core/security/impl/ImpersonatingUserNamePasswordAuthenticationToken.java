/*
 * Extends the standard username/password token with a per-token map marking security layers whose
 * checks are passed automatically. Layers default to not granted; updateAutomaticAccess sets a
 * flag and isAccessAutomaticallyGranted reads it.
 */
package com.garnorio.core.security.impl;

import com.garnorio.core.security.type.SecurityLayer;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Map;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

/**
 * {@link UsernamePasswordAuthenticationToken} that supports turning off certain
 * security layers.
 * 
 */
public class ImpersonatingUserNamePasswordAuthenticationToken
        extends
            UsernamePasswordAuthenticationToken {

    /**
     * Keyed by layer; a layer absent from the map counts as not granted.
     */
    private final Map<SecurityLayer, Boolean> securityLayerAutomaticAccessMap = Maps
            .newHashMap();

    /**
     * @see org.springframework.security.authentication.UsernamePasswordAuthenticationToken#UsernamePasswordAuthenticationToken(Object,
     *      Object, Collection)
     */
    public ImpersonatingUserNamePasswordAuthenticationToken(Object principal,
            Object credentials,
            Collection<? extends GrantedAuthority> authorities) {
        // The three-argument superclass constructor marks the token as authenticated.
        super(principal, credentials, authorities);
    }

    public boolean isAccessAutomaticallyGranted(
            SecurityLayer securityLayer) {
        Preconditions.checkArgument(securityLayer != null,
                "Security layer must be initialized.");

        final Boolean accessAutomaticallyGranted = this.securityLayerAutomaticAccessMap
                .get(securityLayer);
        // A missing entry maps to false, so only an explicit true turns on automatic access.
        return (accessAutomaticallyGranted != null)
                ? accessAutomaticallyGranted
                : false;
    }

    public Boolean updateAutomaticAccess(SecurityLayer securityLayer,
            boolean isAccessAutomaticallyGranted) {
        Preconditions.checkArgument(securityLayer != null,
                "Security layer must be initialized.");

        final Boolean previousAccessAutomaticallyGranted = this.securityLayerAutomaticAccessMap
                .put(securityLayer, isAccessAutomaticallyGranted);
        // Returns the prior flag, or FALSE when the layer was never set; for example the first
        // update of FEATURE to true returns FALSE and a second one returns TRUE.
        return (previousAccessAutomaticallyGranted != null)
                ? previousAccessAutomaticallyGranted
                : Boolean.FALSE;
    }
}
