package com.garnorio.core.security.impl;

import javax.annotation.concurrent.Immutable;

/**
 * Contains information about an entity parameter to be used for checking
 * permissions. Typically used to check whether a user is able to access a given
 * entity as part of a method call.
 * 
 * 
 */
@Immutable
public class SecuredEntityParameters {
    private final String[] permissions;
    private final String entityType;
    private final Object secureObject;

    /**
     * The array is stored as given without copying, so callers that keep it can still change its
     * contents despite the annotation.
     */
    public SecuredEntityParameters(String[] permissions, String entityType,
            Object secureObject) {
        this.permissions = permissions;
        this.entityType = entityType;
        this.secureObject = secureObject;
    }

    public String[] getPermissions() {
        return permissions;
    }

    public String getEntityType() {
        return entityType;
    }

    public Object getSecureObject() {
        return secureObject;
    }
}
