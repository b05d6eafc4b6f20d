/*
 * Describes the core module and registers it with the module registry during injection. Its
 * permission API is simply the injected permission checker. The module info is fixed when the
 * object is created: name, version read through CurrentVersion for this class, description and an
 * empty class list.
 */
package com.garnorio.core.config;

import com.garnorio.core.module.IModuleRegistry;
import com.garnorio.core.module.ModuleInfo;
import com.garnorio.core.module.api.ICoreModule;
import com.garnorio.core.security.IPermissionChecker;
import com.garnorio.core.security.api.IPermissionApi;
import com.garnorio.core.version.CurrentVersion;

import java.util.Collections;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;

/**
 * Configuration class for the core module.
 */
@Configuration
public class CoreModuleConfig implements ICoreModule {

    private final ModuleInfo info = new ModuleInfo("core", CurrentVersion.version(CoreModuleConfig.class), "Core framework",
            Collections.<Class<?>> emptyList());

    @Autowired
    private IPermissionChecker permissionChecker;

    public CoreModuleConfig() {
        ConfigUtil.logConfig(this);
    }

    @Override
    public ModuleInfo getInfo() {
        return info;
    }

    /**
     * As an autowired method, Spring invokes it with the registry bean while setting up this
     * configuration, so registration needs no explicit call.
     */
    @Autowired
    public void registerModule(final IModuleRegistry moduleRegistry) {
        moduleRegistry.registerModule(this);
    }

    @Override
    public IPermissionApi permissionApi() {
        return permissionChecker;
    }

}
