package com.garnorio.core.auth;

/**
 * Helper to build permissions
 *
 */
public final class PermissionBuilder
{
    /**
     * Format for read permissions: Takes a single format argument for stem.
     */
    public static final String PERMISSION_READ_FMT = "PERMISSION_%s_READ";

    /**
     * Format for list permissions: Takes a single format argument for stem.
     */
    public static final String PERMISSION_LIST_FMT = "PERMISSION_%s_LIST";

    /**
     * Format for create permissions: Takes a single format argument for stem.
     */
    public static final String PERMISSION_CREATE_FMT = "PERMISSION_%s_CREATE";

    /**
     * Format for update permissions: Takes a single format argument for stem.
     */
    public static final String PERMISSION_UPDATE_FMT = "PERMISSION_%s_UPDATE";

    /**
     * Format for delete permissions: Takes a single format argument for stem.
     */
    public static final String PERMISSION_DELETE_FMT = "PERMISSION_%s_DELETE";

    // Prevent instantiation
    private PermissionBuilder()
    {

    }

    /**
     * Returns the read permission for the given entity type.
     *
     * @param permissionStem
     *            The entity type permission stem
     * @return The read permission for the given entity type.
     */
    public static String readPermissionFor(String permissionStem)
    {
        // Result matches the shape of the constants in Permissions, so
        // readPermissionFor(PERMISSION_STEM_CONFIG) equals PERMISSION_CONFIG_READ.
        return permissionFor(PERMISSION_READ_FMT, permissionStem);
    }

    /**
     * Returns the list permission for the given entity type.
     *
     * @param permissionStem
     *            The entity type permission stem
     * @return The list permission for the given entity type.
     */
    public static String listPermissionFor(String permissionStem)
    {
        // The stem is used as given, with no upper-casing, so it must already be in the same case
        // as the constant names.
        return permissionFor(PERMISSION_LIST_FMT, permissionStem);
    }

    /**
     * Returns the create permission for the given entity type.
     *
     * @param permissionStem
     *            The entity type permission stem
     * @return The create permission for the given entity type.
     */
    public static String createPermissionFor(String permissionStem)
    {
        // Produces the same string as PERMISSION_CONFIG_CREATE when the stem is "CONFIG".
        return permissionFor(PERMISSION_CREATE_FMT, permissionStem);
    }

    /**
     * Returns the update permission for the given entity type.
     *
     * @param permissionStem
     *            The entity type permission stem
     * @return The update permission for the given entity type.
     */
    public static String updatePermissionFor(String permissionStem)
    {
        // The stem is inserted between the "PERMISSION_" prefix and the "_UPDATE" suffix.
        return permissionFor(PERMISSION_UPDATE_FMT, permissionStem);
    }

    /**
     * Returns the delete permission for the given entity type.
     *
     * @param permissionStem
     *            The entity type permission stem
     * @return The delete permission for the given entity type.
     */
    public static String deletePermissionFor(String permissionStem)
    {
        // Stems need no leading or trailing underscore; the format supplies both separators.
        return permissionFor(PERMISSION_DELETE_FMT, permissionStem);
    }

    /**
     * Returns the permission format with the type replaced into the format.
     *
     * @param permissionFormat
     *            The permission format to substitute type into
     * @param permissionStem
     *            The entity type permission stem
     * @return The formatted permission key
     */
    private static String permissionFor(final String permissionFormat, final String permissionStem)
    {
        // String.format substitutes the stem for the single %s, so "CONFIG" with the read format
        // gives "PERMISSION_CONFIG_READ". A null stem yields the literal text "null" rather than
        // an exception, and any extra % in a format string would break formatting.
        return String.format(permissionFormat, permissionStem);
    }
}
