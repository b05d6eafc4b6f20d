/*
 * Spring configuration that passes itself to ConfigUtil.logConfig when constructed and registers
 * one persistence-unit post-processor bean, built for the package prefix given below.
 */
package com.garnorio.core.standalone.config;

import com.garnorio.core.config.ConfigUtil;
import com.garnorio.core.standalone.OneJarBdsHubPersistenceUnitPostProcessor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.orm.jpa.persistenceunit.PersistenceUnitPostProcessor;

@Configuration
public class OneJarHubPersistenceConfig {

    /**
     * Spring calls this when it builds the configuration, so the logging happens once for each
     * instance it creates.
     */
    public OneJarHubPersistenceConfig() {
        ConfigUtil.logConfig(this);
    }

    /**
     * Scans for any Entity classes in the BDS packages.
     */
    @Bean
    public PersistenceUnitPostProcessor bdsHubPersistenceUnitPostProcessor() {
        // The one prefix handed to the post-processor; changing it changes which packages that
        // bean is built for.
        String packagePrefix = "com.garnorio";
        return new OneJarBdsHubPersistenceUnitPostProcessor(packagePrefix);
    }
}
