/*
 * Gives the current user's name, id, IUser object and remote address, checks an overall
 * permission, and holds fixed UUIDs for built-in users and role assignments.
 */
package com.garnorio.core.auth;

import com.google.common.collect.ImmutableList;

import java.util.UUID;

/**
 * Provides access to data about the authenticated user.
 */
public interface IUserContext {

	/**
	 * Interface fields are implicitly public static final, so these ids are constants shared by
	 * all implementations.
	 */
	static UUID ANONYMOUS_UUID = UUID.fromString("00000000-0000-0000-0001-000000000000");

	static UUID DEFAULT_AUTHENTICATED_USER_UUID = UUID.fromString("00000000-0000-0000-0001-000000000010");

	/**
	 * Lists both built-in user ids so that a single contains call can test for either.
	 */
	static ImmutableList<UUID> SYSTEM_USERS = ImmutableList.of(ANONYMOUS_UUID, DEFAULT_AUTHENTICATED_USER_UUID);

	static UUID ROLEASSIGNMENT_ANONYMOUS_SEARCHER = UUID.fromString("00000000-0000-0000-0002-000000000000");

	static UUID ROLEASSIGNMENT_ADMIN_ADMIN = UUID.fromString("00000000-0000-0000-0002-000000000001");

	static UUID ROLEASSIGNMENT_ADMIN_INT_PROJECT = UUID.fromString("00000000-0000-0000-0002-000000000011");

	static UUID ROLEASSIGNMENT_AUTH_SEARCHER = UUID.fromString("00000000-0000-0000-0002-000000100010");

	static UUID ROLEASSIGNMENT_AUTH_KB = UUID.fromString("00000000-0000-0000-0002-000000200010");

	/**
	 * Holds all five role-assignment ids above; an ImmutableList cannot be changed and rejects
	 * null elements.
	 */
	static ImmutableList<UUID> SYSTEM_ROLEASSIGNMENTS = ImmutableList.of(ROLEASSIGNMENT_ANONYMOUS_SEARCHER, ROLEASSIGNMENT_ADMIN_ADMIN, ROLEASSIGNMENT_ADMIN_INT_PROJECT,
			ROLEASSIGNMENT_AUTH_SEARCHER, ROLEASSIGNMENT_AUTH_KB);

	String getCurrentUserName();

	UUID getCurrentUserId();

	IUser getCurrentUser();

	String getRemoteAddress();

	boolean currentUserHasOverallPermission(String permission);
}
