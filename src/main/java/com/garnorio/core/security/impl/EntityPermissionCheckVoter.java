/*
 * Votes on whether the current user holds any of a set of permissions on one entity, acting on the
 * user-permission layer. vote checks the authentication and the parameters, resolves an entity key
 * from the secured object through retrieveEntityKey, then asks the authorization provider about
 * each permission in turn. It only ever grants or abstains and never denies, so a failed check
 * leaves the outcome to whatever combines the votes.
 */
package com.garnorio.core.security.impl;

import com.garnorio.core.auth.IUser;
import com.garnorio.core.entitykey.api.EntityKey;
import com.garnorio.core.entitykey.api.IEntity;
import com.garnorio.core.security.IAuthorizationProvider;
import com.garnorio.core.security.api.SecurityDecision;
import com.garnorio.core.security.api.SecurityDecisionResult;
import com.garnorio.core.security.type.SecurityConfigAttribute;
import com.garnorio.core.security.type.SecurityLayer;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;

/**
 * {@link SecurityDecisionVoter} that supports checking if user is able to
 * access an entity or as part of of an entity.
 * 
 * 
 */
public class EntityPermissionCheckVoter
        extends
            BaseDecisionVoter<SecuredEntityParameters> {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final IAuthorizationProvider authorizationProvider;

    public EntityPermissionCheckVoter(IAuthorizationProvider authorizationProvider) {
        // Binds this voter to the user-permission layer, so the inherited attribute-level supports
        // check accepts only attributes from that layer.
        super(SecurityLayer.USER_PERMISSION);
        Preconditions.checkArgument(authorizationProvider != null,
                "Authorization provider must be initialized.");

        this.authorizationProvider = authorizationProvider;
    }

    /**
     * This always returns true so that the vote is called to evaluate.
     */
    @Override
    public boolean supports(Class<?> targetClass) {
        // The target type is not filtered here; vote rejects parameters it cannot use through its
        // preconditions instead.
        return true;
    }

    @Override
    public SecurityDecisionResult vote(Authentication authentication,
            SecuredEntityParameters securedEntityParameters,
            Collection<SecurityConfigAttribute> securityConfigAttributeCollection) {
        Preconditions.checkArgument(authentication != null,
                "Authentication must be initialized.");
        final Object principal = authentication.getPrincipal();
        // The principal must be the application user type because its id is what the provider
        // checks; a plain string principal fails here with IllegalArgumentException.
        Preconditions.checkArgument(IUser.class.isInstance(principal),
                "Principal must be instance of IUser.");
        Preconditions.checkArgument(securedEntityParameters != null,
                "Secured entity parameters must be initialized.");

        final IUser user = (IUser) principal;
        final String[] permissions = securedEntityParameters.getPermissions();

        final EntityKey entityKey = retrieveEntityKey(securedEntityParameters);
        if (entityKey != null) {
            // Permissions are OR-ed, and the first granted one ends the loop. Example: permissions
            // {"view", "edit"} where the user has only "edit" on the key: the first call returns
            // false, the second true, so access is granted. An empty array skips the loop and
            // abstains.
            for (String permission : permissions) {
                boolean isPermitted = authorizationProvider
                        .hasScopedPermission(user.getId(), permission, entityKey);
                if (isPermitted) {
                    return new SecurityDecisionResult(
                            SecurityDecision.ACCESS_GRANTED);
                }
            }
        } else {
            // An unresolvable key is logged rather than thrown, and the vote falls through to
            // abstain.
            logger.error("could not retrieve entitykey from parameter: {}",
                    securedEntityParameters.getSecureObject());
        }
        // Reached when no permission matched or no key could be resolved.
        return new SecurityDecisionResult(SecurityDecision.ACCESS_ABSTAIN);
    }

    /**
     * Attempts to retrieve the entity key from the provided secured object.
     * 
     * @param securedEntityParameters
     *            parameters holding the secured object and entity type
     * @return the entity key, or null if it cannot be determined
     */
    @VisibleForTesting
    protected EntityKey retrieveEntityKey(
            final SecuredEntityParameters securedEntityParameters) {
        final Object secureObject = securedEntityParameters.getSecureObject();
        // support entity key object
        if (secureObject instanceof EntityKey) {
            // Type checks run in this order; an EntityKey is passed through as it is.
            return (EntityKey) secureObject;
        }
        // support IEntity implementation
        else if (secureObject instanceof IEntity) {
            final IEntity entity = (IEntity) secureObject;
            // An entity supplies its own type and id, so the entity type held in the parameters is
            // ignored here.
            return EntityKey.entityKey(entity.getEntityType(), entity.getId());
        }
        // support UUID as secured object
        else if (secureObject instanceof UUID) {
            // A bare UUID carries no type, so the declared entity type from the parameters
            // completes the key.
            return EntityKey.entityKey(
                    securedEntityParameters.getEntityType(),
                    (UUID) secureObject);
        }
        // support UUID in string format
        else if (secureObject instanceof String) {
            try {
                // fromString throws IllegalArgumentException for text not in UUID form; it is
                // caught below, so a malformed string yields null instead of failing the vote.
                final UUID id = UUID.fromString((String) secureObject);
                return EntityKey
                        .entityKey(securedEntityParameters.getEntityType(), id);
            } catch (IllegalArgumentException ignore) {
                logger.error("could not convert string to uuid: {}",
                        secureObject);
            }
        }
        // Also reached for a null secure object or any other type, since instanceof never matches
        // null.
        return null;
    }
}
