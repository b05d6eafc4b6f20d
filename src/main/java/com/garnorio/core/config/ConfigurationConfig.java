/*
 * Registers the core configuration message bundle and creates the extension and module registries,
 * with the module registry built on the extension registry. After injection, debug data for the
 * module registry is registered with the debug gateway.
 */
package com.garnorio.core.config;

import com.garnorio.core.debug.DebugGateway;
import com.garnorio.core.debug.ModuleDebugData;
import com.garnorio.core.exception.ExceptionHandler;
import com.garnorio.core.extension.internal.ExtensionRegistry;
import com.garnorio.core.module.internal.ModuleRegistry;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ConfigurationConfig {

    @Autowired
    private ExceptionHandler exceptionHandler;

    @Autowired
    private DebugGateway debugGateway;

    @Autowired
    public void setMessages(final MessageSource msgSource) {
        // Adds the bundle to the already configured message source rather than creating a new one.
        CoreMessagesConfig.addBaseName(msgSource, "META-INF/i18n/core_configuration_messages");
    }

    @PostConstruct
    public void moduleDebugData() {
        // The moduleRegistry() call goes through the Spring configuration proxy, so the debug data
        // wraps the same registry bean that other beans receive.
        debugGateway.register(new ModuleDebugData(moduleRegistry()));
    }

    @Bean
    public ExtensionRegistry extensionRegistry() {
        return new ExtensionRegistry(exceptionHandler);
    }

    @Bean
    public ModuleRegistry moduleRegistry() {
        return new ModuleRegistry(extensionRegistry(), exceptionHandler);
    }
}
