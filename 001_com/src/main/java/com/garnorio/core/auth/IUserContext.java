package com.garnorio.core.auth;

import com.garnorio.core.util.UuidUtils;
import com.google.common.collect.ImmutableSet;

import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Central request context for obtaining details about the currently running user.
 *
 */
public interface IUserContext
{
    /** The UUID for the SysAdmin user. */
    public final static UUID SYSADMIN_USER_UUID = UuidUtils.fromString("00000000-0000-0000-0001-000000000001");

    /** The UUID for the anonymous user. */
    public final static UUID ANONYMOUS_UUID = UuidUtils.fromString("00000000-0000-0000-0001-000000000000");

    /** The UUID for the default authenticated user. */
    public final static UUID DEFAULT_AUTHENTICATED_USER_UUID = UuidUtils.fromString("00000000-0000-0000-0001-000000000010");

	/** The UUID for the Black Duck system user. */
	public final static UUID BLACKDUCK_SYSTEM_USER_UUID = UuidUtils.fromString("00000000-0000-0000-0004-000000000011");

    /** The list of built-in system users. */
    public final static Set<UUID> SYSTEM_USERS = ImmutableSet.of(
            ANONYMOUS_UUID,
            DEFAULT_AUTHENTICATED_USER_UUID,
			BLACKDUCK_SYSTEM_USER_UUID);

    /** UUID for anonymous user's searcher role assignment. */
    public final static UUID ROLE_ASSIGNMENT_ANONYMOUS_SEARCHER_ANONYMOUS = UuidUtils.fromString("00000000-0000-0000-0002-000000000000");
    /** UUID for SysAdmin user's system administrator role assignment. */
    public final static UUID ROLE_ASSIGNMENT_SYSTEM_ADMINISTRATOR_SYSADMIN = UuidUtils.fromString("00000000-0000-0000-0002-000000000001");
    /** UUID for SysAdmin user's project manager role assignment. */
    public final static UUID ROLE_ASSIGNMENT_PROJECT_MANAGER_SYSADMIN = UuidUtils.fromString("00000000-0000-0000-0002-000000000011");
    /** UUID for SysAdmin user's global code scanner role assignment. */
    public final static UUID ROLE_ASSIGNMENT_GLOBAL_CODE_SCANNER_SYSADMIN = UuidUtils.fromString("00000000-0000-0000-0002-000000000111");
    /** UUID for SysAdmin user's policy manager role assignment. */
    public final static UUID ROLE_ASSIGNMENT_POLICY_MANAGER_SYSADMIN = UuidUtils.fromString("00000000-0000-0000-0002-000000001111");
    /** UUID for SysAdmin user's license manager role assignment. */
    public final static UUID ROLE_ASSIGNMENT_LICENSE_MANAGER_SYSADMIN = UuidUtils.fromString("00000000-0000-0000-0002-000000111111");

    /** List of role assignments given to the SysAdmin user */
    public final static Set<UUID> SYSADMIN_ROLE_ASSIGNMENTS = new ImmutableSet.Builder<UUID>()
            .add(ROLE_ASSIGNMENT_SYSTEM_ADMINISTRATOR_SYSADMIN)
            .add(ROLE_ASSIGNMENT_PROJECT_MANAGER_SYSADMIN)
            .add(ROLE_ASSIGNMENT_GLOBAL_CODE_SCANNER_SYSADMIN)
            .add(ROLE_ASSIGNMENT_POLICY_MANAGER_SYSADMIN)
            .add(ROLE_ASSIGNMENT_LICENSE_MANAGER_SYSADMIN)
            .build();

    /** UUID for Black Duck System user's system administrator role assignment. */
	public final static UUID ROLE_ASSIGNMENT_SYSTEM_ADMINISTRATOR_BLACKDUCK_SYSTEM = UuidUtils
			.fromString("00000000-0000-0000-0004-000000001101");
    /** UUID for Black Duck System user's global code scanner role assignment. */
	public final static UUID ROLE_ASSIGNMENT_GLOBAL_CODE_SCANNER_BLACKDUCK_SYSTEM = UuidUtils
			.fromString("00000000-0000-0000-0004-000000001102");
    /** UUID for Black Duck System user's policy manager role assignment. */
	public final static UUID ROLE_ASSIGNMENT_POLICY_MANAGER_BLACKDUCK_SYSTEM = UuidUtils
			.fromString("00000000-0000-0000-0004-000000001103");
    /** UUID for Black Duck System user's license manager role assignment. */
	public final static UUID ROLE_ASSIGNMENT_LICENSE_MANAGER_BLACKDUCK_SYSTEM = UuidUtils
			.fromString("00000000-0000-0000-0004-000000001104");
	/** UUID for Black Duck System user's super user role assignment. */
	public final static UUID ROLE_ASSIGNMENT_SUPER_USER_BLACKDUCK_SYSTEM = UuidUtils
			.fromString("00000000-0000-0000-0004-000000001105");
    /** UUID for Black Duck System user's project creator role assignment. */
	public final static UUID ROLE_ASSIGNMENT_PROJECT_CREATOR_BLACKDUCK_SYSTEM = UuidUtils
			.fromString("00000000-0000-0000-0004-000000001106");
    /** UUID for Black Duck System user's component manager role assignment. */
	public final static UUID ROLE_ASSIGNMENT_COMPONENT_MANAGER_BLACKDUCK_SYSTEM = UuidUtils
			.fromString("00000000-0000-0000-0004-000000001107");

    /** List of role assignments given to the Black Duck System user */
    public final static Set<UUID> BLACKDUCK_SYSTEM_ROLE_ASSIGNMENTS = new ImmutableSet.Builder<UUID>()
            .add(ROLE_ASSIGNMENT_SYSTEM_ADMINISTRATOR_BLACKDUCK_SYSTEM)
            .add(ROLE_ASSIGNMENT_GLOBAL_CODE_SCANNER_BLACKDUCK_SYSTEM)
            .add(ROLE_ASSIGNMENT_POLICY_MANAGER_BLACKDUCK_SYSTEM)
            .add(ROLE_ASSIGNMENT_LICENSE_MANAGER_BLACKDUCK_SYSTEM)
            .add(ROLE_ASSIGNMENT_SUPER_USER_BLACKDUCK_SYSTEM)
            .add(ROLE_ASSIGNMENT_PROJECT_CREATOR_BLACKDUCK_SYSTEM)
			.add(ROLE_ASSIGNMENT_COMPONENT_MANAGER_BLACKDUCK_SYSTEM)
            .build();

    /** UUID for default authenticated user's searcher role assignment. */
    public final static UUID ROLE_ASSIGNMENT_SEARCHER_DEFAULT_AUTHENTICATED_USER = UuidUtils.fromString("00000000-0000-0000-0002-000000100010");
    /** UUID for default authenticated user's KBProject/Reader role assignment. */
    public final static UUID ROLE_ASSIGNMENT_KB_PROJECT_READER_DEFAULT_AUTHENTICATED_USER = UuidUtils.fromString("00000000-0000-0000-0002-000000200010");

    /** List of role assignments given to the Default Authenticated user */
    public final static Set<UUID> DEFAULT_AUTHENTICATED_USER_ROLE_ASSIGNMENTS = new ImmutableSet.Builder<UUID>()
            .add(ROLE_ASSIGNMENT_SEARCHER_DEFAULT_AUTHENTICATED_USER)
            .add(ROLE_ASSIGNMENT_KB_PROJECT_READER_DEFAULT_AUTHENTICATED_USER)
            .build();

    /** List of system role assignment IDs */
    public final static Set<UUID> SYSTEM_ROLE_ASSIGNMENTS = new ImmutableSet.Builder<UUID>()
            .add(ROLE_ASSIGNMENT_ANONYMOUS_SEARCHER_ANONYMOUS)
            .addAll(SYSADMIN_ROLE_ASSIGNMENTS)
            .addAll(BLACKDUCK_SYSTEM_ROLE_ASSIGNMENTS)
            .addAll(DEFAULT_AUTHENTICATED_USER_ROLE_ASSIGNMENTS)
            .build();

    /**
     * @return the current user's login name, or the anonymous user's login, if no user is logged in.
     */
    public String getCurrentUserName();

    /**
     * @return the current user's ID, or the anonymous user's ID, if no user is logged in.
     */
    public UUID getCurrentUserId();

    /**
     * @param preAuthUserId
     *            An optional pre - authenticated user Id to help with this find.
     * @return the current user's ID, or the anonymous user's ID, if no user is logged in.
     */
    public UUID getCurrentUserId(UUID preAuthUserId);

    /**
     * @return the current user, or the anonymous user, if no user is logged in.
     */
    public IUser getCurrentUser();

    /**
     * @return the OAuth Client ID for the current request, or {@link Optional#empty()}, if the request was authenticated by some other means.
     */
    public Optional<String> getOAuthClientId();

    /**
     * @return true if the request is from an OAuth client and the client is NOT a SuperUser and NOT the SysAdmin
     */
    public boolean isOAuthClientOnly();

    /**
     * @return the IP address of the client making the request, or null if no remote address is available.
     */
    @Nullable
    public String getRemoteAddress();

	/**
	 * Determines whether the current user has the specified overall permission.
	 *
	 * - The SysAdmin user has all overall permissions.
	 *
	 * @param permissionName
	 *            The overall permission to check for
	 * @return True, if the current user has the given overall permission, false otherwise
	 */
	public boolean currentUserHasOverallPermission(String permissionName);

	/**
	 * Updates the user permission in the context to reflect the latest values within the RoleAssignmentSystemService
	 * instance.
	 *
	 * NOTE: This API should be used with extreme care. It is meant to be called in a admin-only code path to "refresh"
	 * the "rest of the system" when requested.
	 */
	public void updateUserPermission();

}
