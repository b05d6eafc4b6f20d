/*
 * Defines the PersistenceUnitPostProcessor bean that HubDataSourceConfig autowires into its
 * persistence unit manager, built as a BdsHubPersistenceUnitPostProcessor for the com.garnorio
 * package prefix.
 */
package com.garnorio.core.config;

import com.garnorio.core.jpa.impl.BdsHubPersistenceUnitPostProcessor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.orm.jpa.persistenceunit.PersistenceUnitPostProcessor;

@Configuration
public class HubPersistenceConfig {

    public HubPersistenceConfig() {
        ConfigUtil.logConfig(this);
    }

    @Bean
    public PersistenceUnitPostProcessor bdsHubPersistenceUnitPostProcessor() {
        String packagePrefix = "com.garnorio";
        return new BdsHubPersistenceUnitPostProcessor(packagePrefix);
    }
}
