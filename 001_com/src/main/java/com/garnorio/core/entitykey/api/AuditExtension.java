package com.garnorio.core.entitykey.api;

import java.util.Optional;

/**
 * Stores additional data for an audit entry related to an entity type.
 * 
 */
public class AuditExtension {
	/**
	 * Fully qualified class name of the entity type whose audit entries carry this extension.
	 */
	private final String clazz;
	private final boolean related;
	private final String extensionFieldName;

	/**
	 * Creates extension for audit entry for entity type of primary target.
	 */
	public AuditExtension(String clazz, String extensionFieldName) {
		this.clazz = clazz;
		this.extensionFieldName = extensionFieldName;
		this.related = false;
	}

	/**
	 * Creates extension for audit entry for entity type of related target.
	 */
	public AuditExtension(String clazz, boolean related) {
		this.clazz = clazz;
		// Related targets always record their type under the fixed field name entity_type.
		this.extensionFieldName = "entity_type";
		this.related = related;
	}

	public String getClazz() {
		return clazz;
	}

	/**
	 * Empty only when the first constructor was given a null field name.
	 */
	public Optional<String> getExtensionFieldName() {
		return Optional.ofNullable(extensionFieldName);
	}

	public boolean isRelated() {
		return related;
	}

}
