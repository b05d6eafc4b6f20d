/*
 * Keeps modules in a concurrent map keyed by the key in their ModuleInfo, and on registration
 * passes each declared extension point to the extension registry under that key. A second module
 * with an already used key is refused with a configuration exception. Listing builds a fresh
 * read-only collection of the modules' current infos.
 */
package com.garnorio.core.module.internal;

import com.garnorio.core.exception.ExceptionHandler;
import com.garnorio.core.extension.i18n.ConfigurationMessages;
import com.garnorio.core.extension.internal.ExtensionRegistry;
import com.garnorio.core.module.IModuleRegistry;
import com.garnorio.core.module.ModuleInfo;
import com.garnorio.core.module.api.ICoreModule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registers each module once by key, together with the extension points the module declares.
 */
public class ModuleRegistry implements IModuleRegistry {
    private final Map<String, ICoreModule> modules = new ConcurrentHashMap<>();

    private final ExtensionRegistry extensionRegistry;

    private final ExceptionHandler exceptionHandler;

    public ModuleRegistry(final ExtensionRegistry extensionRegistry, final ExceptionHandler exceptionHandler) {
        this.extensionRegistry = extensionRegistry;
        this.exceptionHandler = exceptionHandler;
    }

    @Override
    public void registerModule(final ICoreModule module) {
        final ModuleInfo info = module.getInfo();
        // putIfAbsent claims the key in one atomic step, so when two threads register the same key
        // at once, exactly one succeeds and the other throws. The module already held under the
        // key is kept.
        if (modules.putIfAbsent(info.getKey(), module) != null) {
            throw exceptionHandler.createConfigurationException(ConfigurationMessages.MODULE_ALREADY_REGISTERED, info.getKey());
        }
        // Extension points are registered only after the key has been claimed, so a rejected
        // duplicate adds none.
        for (final Class<?> extensionPoint : info.getExtensionPoints()) {
            extensionRegistry.registerExtensionPoint(info.getKey(), extensionPoint);
        }
    }

    @Override
    public Collection<ModuleInfo> getModuleInfos() {
        // getInfo is called again for each module, so the result reflects what the modules return
        // now. The order follows the concurrent map and is not defined.
        final Collection<ModuleInfo> infos = new ArrayList<>();
        for (final ICoreModule module : modules.values()) {
            infos.add(module.getInfo());
        }
        return Collections.unmodifiableCollection(infos);
    }
}
