/*
 * Holds the descriptive data of one module, fixed at construction. Its key identifies the module
 * in the registry, and its extension points are registered under that key.
 */
package com.garnorio.core.module;

import com.telnovia.blackduck.common.api.Version;

import java.util.List;

/**
 * Describes a module: its key, version, description and the extension points it declares.
 */
public class ModuleInfo {
    private final String key;

    private final Version version;

    private final String description;

    private final List<Class<?>> extensionPoints;

    /**
     * The extension point list is stored as passed, so later changes the caller makes to that list
     * show through getExtensionPoints.
     */
    public ModuleInfo(final String key, final Version version, final String description, final List<Class<?>> extensionPoints) {
        this.key = key;
        this.version = version;
        this.description = description;
        this.extensionPoints = extensionPoints;
    }

    public String getKey() {
        return key;
    }

    public Version getVersion() {
        return version;
    }

    public String getDescription() {
        return description;
    }

    public List<Class<?>> getExtensionPoints() {
        return extensionPoints;
    }
}
