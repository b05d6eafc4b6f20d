/*
 * Aggregates the core configurations, so importing this class alone brings in event, message,
 * property, validation, debug, constraint, entity key and module registry setup.
 */
package com.garnorio.core.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Main entry point for core configuration classes.
 */
@Configuration
@Import({ CoreEventConfig.class, CoreMessagesConfig.class, CorePropertiesConfig.class, CoreValidationConfig.class,
        DebugConfig.class, DbConstraintConfig.class, EntityKeyConfig.class, ConfigurationConfig.class })
public class CoreConfig {
    public CoreConfig() {
        ConfigUtil.logConfig(this);
    }
}
