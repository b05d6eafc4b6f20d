package com.garnorio.core.auth;

/**
 * This class contains BDS application specific permissions that can be granted. Changes to this file must be coordinated with changes to the PermissionValidator
 * component in the UI
 *
 * Permission string constants are of the form: <code>PERMISSION_%s_READ</code>
 * <code>PERMISSION_%s_CREATE</code> <code>PERMISSION_%s_UPDATE</code> <code>PERMISSION_%s_DELETE</code> Permission to perform an action on <code>%s</code>
 * Permission to list <code>%s</code> Permission to execute common operations on <code>%s</code>
 *
 * Permissions should fit into the following hierarchy of permissions:
 *
 * Overall -> / | \ ALL READ \ | SPECIFIC
 *
 * Within overall permissions there can either be distinct permissions for ALL or there can be CRUD permissions. In this case, overall CRUD permissions will consist
 * of PermissionsConstants defining at least 'list', 'read', 'create', 'update', 'delete', and 'search'. 'list' enables the respective operation to enumerate all
 * instances (of whatever object the operation refers to), 'read' the ability to view a single instance, etc. The ALL permissions are going to be specified similar
 * to overall permissions with ALL in front.
 *
 *
 *
 * Specific permissions will only consist of permissions that enable a specific action (or list) on a single instance of an entity. An example would be the
 * permission 'rule.<uuid>.read'. Such permissions will not actually be added as this is done programatically.
 *
 */
public interface Permissions
{
    /**
     * COMMON has no format in PermissionBuilder, so it can only be used through this constant,
     * never built from the stem.
     */
    public static final String PERMISSION_CONFIG_COMMON     = "PERMISSION_CONFIG_COMMON";
    public static final String PERMISSION_CONFIG_READ       = "PERMISSION_CONFIG_READ";
    public static final String PERMISSION_CONFIG_CREATE     = "PERMISSION_CONFIG_CREATE";
    public static final String PERMISSION_CONFIG_UPDATE     = "PERMISSION_CONFIG_UPDATE";
    public static final String PERMISSION_CONFIG_DELETE     = "PERMISSION_CONFIG_DELETE";

    /**
     * Stem for the PermissionBuilder helpers; passing it to the read, create, update and delete
     * helpers reproduces the four CONFIG constants above, so the stem and those constants must be
     * renamed together.
     */
    public static final String PERMISSION_STEM_CONFIG       = "CONFIG";

    /**
     * Stands alone with no stem, so no builder helper produces it.
     */
    public static final String PERMISSION_ADMIN_ENDPOINTS = "PERMISSION_ADMIN_ENDPOINTS";
}
