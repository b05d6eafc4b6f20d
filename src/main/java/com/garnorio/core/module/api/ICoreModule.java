package com.garnorio.core.module.api;

import com.garnorio.core.module.ModuleInfo;
import com.garnorio.core.security.api.IPermissionApi;

/**
 * A module of the application, as registered with the module registry.
 */
public interface ICoreModule {

    ModuleInfo getInfo();

    IPermissionApi permissionApi();
}
