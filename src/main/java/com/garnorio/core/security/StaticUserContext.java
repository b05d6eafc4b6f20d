/*
 * Supplies a fixed user for code run outside a real login: the same token is returned for every
 * call, the remote address is always null, and every overall permission check passes.
 */
package com.garnorio.core.security;

import com.garnorio.core.auth.IUser;
import com.garnorio.core.auth.IUserContext;

import java.util.UUID;

public class StaticUserContext implements IUserContext {
    private final UserToken token;

    public StaticUserContext(final String userName) {
        // Every context built from a name alone gets the same fixed id.
        this(new UserToken(new UUID(0L, 0L), userName));
    }

    public StaticUserContext(final UserToken token) {
        super();
        this.token = token;
    }

    @Override
    public IUser getCurrentUser() {
        return token;
    }

    @Override
    public String getCurrentUserName() {
        return token.getUserName();
    }

    @Override
    public UUID getCurrentUserId() {
        return token.getId();
    }

    @Override
    public String getRemoteAddress() {
        return null;
    }

    @Override
    public boolean currentUserHasOverallPermission(final String requiredPermission) {
        return true;
    }

}
