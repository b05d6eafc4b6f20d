package com.garnorio.core.permissions.api;

/**
 * Constants for use in configuring permission inspection actions.
 */
public interface PermissionConstants {
    /**
     * Key under which permission data is written into a JSON response.
     */
    String PERMISSIONS_JSON_KEY = "permissions";

    /**
     * Key under which a list's entries are written.
     */
    String LIST_JSON_KEY = "items";

}
