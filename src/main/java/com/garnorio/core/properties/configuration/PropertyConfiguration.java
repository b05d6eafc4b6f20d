/*
 * Exposes an Apache Commons Configuration object together with a name for that configuration.
 */
package com.garnorio.core.properties.configuration;

import org.apache.commons.configuration.AbstractConfiguration;

/**
 * Represents a property configuration.
 */
public interface PropertyConfiguration {

    public AbstractConfiguration getAbstractConfiguration();

    public String getConfigurationName();
}
