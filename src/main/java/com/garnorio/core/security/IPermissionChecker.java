/*
 * Extends the permission API for the current thread with bulk lookups: a PermittedEntityInfo
 * captures in one call whether a user is available, whether the permission holds overall, and
 * which entity keys are permitted, so callers can filter many entities without a check per entity.
 */
package com.garnorio.core.security;

import com.garnorio.core.entitykey.api.EntityKey;
import com.garnorio.core.security.api.IPermissionApi;

import java.util.Collections;
import java.util.Set;

import javax.annotation.concurrent.Immutable;

/**
 *
 * Permission checker which checks security for the current thread.
 */
public interface IPermissionChecker extends IPermissionApi {

    PermittedEntityInfo getPermittedEntityInfo(String requiredPermission, String entityType);

    Set<String> getOverallCurrentUserPermissions();

    Set<String> getScopedCurrentUserPermissions(final EntityKey scopeEntityKey);

    /**
     * Class to enable bulk fetch of security.
     *
     */
    @Immutable
    public static class PermittedEntityInfo {
        private final boolean userAvailable;
        private final boolean overallPermission;
        private final Set<EntityKey> entityKeys;

        public PermittedEntityInfo(final boolean userAvailable, final boolean overallPermission,
                final Set<EntityKey> entityKeys) {
            this.userAvailable = userAvailable;
            this.overallPermission = overallPermission;
            // Null stays null to mean no scoped keys; otherwise the set is wrapped in a read-only
            // view, so callers cannot change it through this object.
            this.entityKeys = entityKeys == null ? null : Collections.unmodifiableSet(entityKeys);
        }

        public boolean isUserAvailable() {
            return userAvailable;
        }

        public boolean isOverallPermission() {
            return overallPermission;
        }

        public boolean isEntityPermitted(final EntityKey entityKey) {
            // Overall permission wins over the key set: with overallPermission false and keys {A},
            // A gives true and B gives false.
            if (overallPermission) {
                return true;
            }
            if (entityKeys == null) {
                return false;
            }
            return entityKeys.contains(entityKey);
        }

        public Set<EntityKey> getEntityKeys() {
            return entityKeys;
        }

    }

}
