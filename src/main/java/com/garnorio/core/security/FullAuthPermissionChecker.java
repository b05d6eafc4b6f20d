/*
 * Grants every permission: both has-checks return true, both check methods return without
 * throwing, and entity info reports overall permission, so callers never see a denial. The
 * permission-listing methods return whatever set was passed to the constructor, the same set for
 * overall and for every scope.
 */
package com.garnorio.core.security;

import com.garnorio.core.entitykey.api.EntityKey;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * Permission checker that allows all permissions for the current user.
 */
public class FullAuthPermissionChecker implements IPermissionChecker {

    private final Set<String> allPermissions;

    public FullAuthPermissionChecker() {
        // With no set given, both listing methods return an empty immutable set even though every
        // check passes.
        this(ImmutableSet.<String> of());
    }

    public FullAuthPermissionChecker(final Set<String> allPermissions) {
        this.allPermissions = allPermissions;
    }

    @Override
    public boolean hasOverallPermission(final String requiredPermission) {
        return true;
    }

    @Override
    public boolean hasScopedPermission(final String requiredPermission, final EntityKey entityKey) {
        return true;
    }

    @Override
    public void checkOverallPermission(final String requiredPermission) {
    }

    @Override
    public void checkScopedPermission(final String requiredPermission, final EntityKey entityKey) {
    }

    @Override
    public PermittedEntityInfo getPermittedEntityInfo(String requiredPermission, String entityType) {
        return new PermittedEntityInfo(true, true, null);
    }

    @Override
    public Set<String> getOverallCurrentUserPermissions() {
        return allPermissions;
    }

    @Override
    public Set<String> getScopedCurrentUserPermissions(final EntityKey scopeEntityKey) {
        return allPermissions;
    }

}
