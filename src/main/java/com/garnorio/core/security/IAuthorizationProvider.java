package com.garnorio.core.security;

import com.garnorio.core.entitykey.api.EntityKey;

import java.util.Set;
import java.util.UUID;

/**
 * Interface for looking up a users permissions.
 *
 *
 */
public interface IAuthorizationProvider {

    /**
     * Return true if the specified user has the overall permission.
     */
    boolean hasOverallPermission(UUID userId, String requiredPermission);

    /**
     * Return true if the specified user has the scoped permission for a particular entity.
     */
    boolean hasScopedPermission(UUID userId, String requiredPermission, EntityKey entityKey);

    /**
     * Return the entity keys this userId has scoped permission to perform.
     */
    Set<EntityKey> getScopedKeysUserPermitted(UUID userId, final String permission, final String type);

    /**
     * Return the string permission codes this userId has been granted.
     */
    Set<String> getOverallUserPermissions(UUID userId);

    /**
     * Return the string permission codes this userId has been granted scoped to the given entity key.
     */
    Set<String> getScopedUserPermissions(UUID userId, EntityKey entityKey);
}
