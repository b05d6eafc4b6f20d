/*
 * Declares the core permission checks: the has-methods answer with a boolean, while the
 * check-methods declare AuthorizationException for callers that want a denial to stop the call.
 */
package com.garnorio.core.security.api;

import com.garnorio.core.entitykey.api.EntityKey;
import com.garnorio.core.exception.AuthorizationException;

public interface IPermissionApi {

    boolean hasOverallPermission(final String requiredPermission);

    boolean hasScopedPermission(final String requiredPermission, final EntityKey entityKey);

    void checkOverallPermission(final String requiredPermission) throws AuthorizationException;

    void checkScopedPermission(final String requiredPermission, final EntityKey entityKey)
            throws AuthorizationException;

}
