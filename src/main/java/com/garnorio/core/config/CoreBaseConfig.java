package com.garnorio.core.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Provides all key infrastructure services for the core application to bootstrap itself.
 *
 */
@Configuration
@Import({ CoreEventConfig.class, CoreMessagesConfig.class, CorePropertiesConfig.class, CoreValidationConfig.class, EntityKeyConfig.class })
public class CoreBaseConfig
{
    // Every configuration class here logs itself on construction, which makes the order in which
    // the imported configurations load visible in the logs.
    public CoreBaseConfig() {
        ConfigUtil.logConfig(this);
    }

}
