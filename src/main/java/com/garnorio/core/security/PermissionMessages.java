/*
 * Holds the message key used when a permission is denied.
 */
package com.garnorio.core.security;

public interface PermissionMessages {
    public static final String PERMISSION_DENIED="{permission.denied}";
}
