/*
 * Factory contract that adds a ZooKeeper-specific create method, whose Optional result may be
 * absent for a connection string.
 */
package com.garnorio.core.properties.configuration.zookeeper;

import com.garnorio.core.properties.IPropertyConfigurationFactory;
import com.google.common.base.Optional;

public interface IZooKeeperPropertyConfigurationFactory extends IPropertyConfigurationFactory {
    public Optional<ZooKeeperPropertyConfiguration> createForZooKeeper(String connectionString);

}
