package com.garnorio.core.auth;

import java.util.UUID;

/**
 * Provides access to data about the authenticated user.
 */
public interface IUser {

	/**
	 * Gets the system-assigned identifier of this user.
	 *
	 * @return The system-assigned identifier of this user.
	 */
	UUID getId();

	/**
	 * Gets the unique name of this user.
	 *
	 * @return The unique name of this user.
	 */
	String getUserName();

}
