/*
 * Shared names for the UUID generator and strategy, and for the custom user types that entity
 * mappings refer to.
 */
package com.garnorio.core.jpa;

public interface JpaTypeConstants {
	// Type constants for UUID
	String UUID_GENERATOR_NAME = "system-uuid";
	String UUID_STRATEGY = "uuid2";
	String CUSTOM_UUID_TYPE = "uuid-custom";
	String ENTITY_KEY_TYPE = "com.garnorio.core.jpa.customtype.EntityKeyUserType";
	String DES_STRING_TYPE = "com.garnorio.core.jpa.customtype.DesStringUserType";
	String PERSISTENT_DATE_TIME_TYPE = "org.jadira.usertype.dateandtime.joda.PersistentDateTime";

}
