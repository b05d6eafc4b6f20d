/*
 * Holds string constants for the read, create, update and delete permissions on configuration,
 * plus a shorter CONFIG stem.
 */
package com.garnorio.core.auth;

public interface Permissions {

	public final String PERMISSION_CONFIG_READ = "PERMISSION_CONFIG_READ";
	public final String PERMISSION_CONFIG_CREATE = "PERMISSION_CONFIG_CREATE";
	public final String PERMISSION_CONFIG_UPDATE = "PERMISSION_CONFIG_UPDATE";
	public final String PERMISSION_CONFIG_DELETE = "PERMISSION_CONFIG_DELETE";

	public final String PERMISSION_STEM_CONFIG = "CONFIG";
}
