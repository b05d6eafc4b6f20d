/*
 * Contract for registering modules and listing what is known about the registered ones.
 */
package com.garnorio.core.module;

import com.garnorio.core.module.api.ICoreModule;

import java.util.Collection;

/**
 * Registry of the application's modules.
 */
public interface IModuleRegistry {

    void registerModule(ICoreModule module);

    Collection<ModuleInfo> getModuleInfos();
}
