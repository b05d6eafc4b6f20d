/*
 * Represents the authenticated user as a final id and name, serializable so the principal can be
 * stored or transferred along with its security context.
 */
package com.garnorio.core.security;

import com.garnorio.core.auth.IUser;

import java.io.Serializable;
import java.util.UUID;

/**
 * The authenticated principal: the user's id and name.
 */
public class UserToken implements IUser, Serializable {
    private static final long serialVersionUID = 1L;

    private final UUID id;

    private final String userName;

    public UserToken(final UUID id, final String userName) {
        this.id = id;
        this.userName = userName;
    }

    @Override
    public UUID getId() {
        return id;
    }

    @Override
    public String getUserName() {
        return userName;
    }

    @Override
    public String toString() {
        // Prints the name, then the id in brackets, as in admin (id); a missing name or id prints
        // as null.
        return userName + " (" + id + ")";
    }
}
