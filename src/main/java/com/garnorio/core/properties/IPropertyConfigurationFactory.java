package com.garnorio.core.properties;

import com.garnorio.core.properties.configuration.PropertyConfiguration;
import com.google.common.base.Optional;

/**
 * Absent means no configuration could be created for the connection string.
 */
public interface IPropertyConfigurationFactory {
    /**
     * Create an {@link Optional} property configuration.
     *
     * @param connectionString
     *            ZooKeeper connection string
     * @return Optional property configuration
     */
    public Optional<PropertyConfiguration> create(String connectionString);

}
