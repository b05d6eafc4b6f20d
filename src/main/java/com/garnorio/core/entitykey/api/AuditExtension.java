/*
 * Immutable description of one extra class to include when another class is audited, with an
 * optional extension field name and a related flag.
 */
package com.garnorio.core.entitykey.api;

import com.google.common.base.Optional;

/**
 * Extends audit entities with the given class. The extension field name is optional.
 */
public class AuditExtension {

    private final String clazz;
    private final boolean related;
    private final String extensionFieldName;

    public AuditExtension(String clazz, String extensionFieldName) {
        this.clazz = clazz;
        this.extensionFieldName = extensionFieldName;
        // In this form the field name may be null, which makes getExtensionFieldName() absent, and
        // related is always false.
        this.related = false;
    }

    public AuditExtension(String clazz, boolean related) {
        this.clazz = clazz;
        // This form fixes the field name to "entity_type", so getExtensionFieldName() is never
        // absent here.
        this.extensionFieldName = "entity_type";
        this.related = related;
    }

    public String getClazz() {
        return clazz;
    }

    public Optional<String> getExtensionFieldName() {
        return Optional.fromNullable(extensionFieldName);
    }

    public boolean isRelated() {
        return related;
    }
}
